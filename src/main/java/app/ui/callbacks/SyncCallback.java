/*
 * Two boolean-returning hooks that each take an Identity. The completion hook adds a message id,
 * message data, a content index and a batch flag. The request hook adds a RecordTag and a
 * MessageRecord.
 */
package app.ui.callbacks;

import app.contact.Identity;

import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecordTag;

public interface SyncCallback {

    public boolean onSyncCompleted(Identity identity, String messageId, String messageData, long contentIndex, boolean isBatch);

    public boolean onSyncRequested(Identity identity, RecordTag tag, MessageRecord record);

}
