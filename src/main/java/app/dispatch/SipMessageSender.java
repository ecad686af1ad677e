/*
 * Sends an instant message for an identity through SipManager on the request callback; the
 * completion callback does nothing and reports false.
 */
package app.dispatch;

import app.contact.Identity;
import app.log.SecureLog;
import app.sip.account.SipManager;
import app.ui.callbacks.SyncCallback;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecordTag;

public class SipMessageSender implements SyncCallback {
    private static final String TAG = "SIPMessage";

    /**
     * Sends only when the identity's row id is above 0, returning true after the hand-off. A null
     * contact or any exception is logged and gives false. The identity is closed here on every
     * path.
     */
    @Override
    public boolean onSyncRequested(Identity contact, RecordTag messageType, MessageRecord message) {
        boolean result = false;
        try {
            if (contact.getRowId() > 0) {
                SipManager.sendInstantMessage(contact, messageType, message);
                result = true;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "sendMessage() - Exception : " + e.getMessage());
        }
        finally {
            if (contact != null) {
                contact.close();
            }
        }
        return result;
    }

    @Override
    public boolean onSyncCompleted(Identity contact, String body, String number, long ts, boolean isEmergency) {
        return false;
    }

}
