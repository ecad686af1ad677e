/*
 * Declares a callback that receives one MessageStatus value per thread event.
 */
package com.sydera.myids.messaging;

import com.sydera.myids.messaging.api.MessageStatus;

public interface ThreadListener {
    void onThreadEvent(MessageStatus status);
}
