/*
 * Declares a callback that receives one MessageRecord per onMessage call.
 */
package com.sydera.myids.messaging;

import com.sydera.myids.messaging.model.MessageRecord;

public interface MessageListener {
    void onMessage(MessageRecord record);
}
