/*
 * Parses CALLTRANSFER push payloads and posts the results on the bus: a six-word message yields a
 * Credentials event, and a one- or three-word message yields the KeyValuePair that
 * CallTransferManager.onCallTransferPushEvent matches against CallTransferEvents.
 */
package com.sydera.myids.util;

import app.log.SecureLog;
import app.contacts.events.Credentials;
import app.contacts.events.KeyValuePair;

import org.greenrobot.eventbus.EventBus;

public class CallTransferParser {
    public static final String PREFIX = "CALLTRANSFER";
    private static final String TAG = "CallTransferParser";
    static CallTransferParser instance = null;

    public static CallTransferParser getInstance() {
        if (instance == null) {
            instance = new CallTransferParser();
        }
        return instance;
    }

    /**
     * Returns false only for null or a payload not starting with PREFIX; a prefixed but malformed
     * payload still returns true with nothing posted. The payload must split on ':' into exactly
     * two parts, so a second colon drops it.
     */
    public boolean consume(String payload) {

        boolean result = true;
        SecureLog.infoStrict(TAG, "consume(" + payload + ")");
        if (payload == null || !payload.startsWith(PREFIX)) {
            result = false;
        } else {
            String[] parts = payload.split(":");
            if (parts.length == 2 && parts[0].equals(PREFIX)) {
                KeyValuePair evt = new KeyValuePair();
                String msg = parts[1].trim();
                // Words are split on single spaces after trimming, so a double space inside adds
                // an empty word to the count.
                String[] messageParts = msg.split(" ");

                if (messageParts.length == 6) {
                    Credentials callConnected = new Credentials();
                    callConnected.username = messageParts[4];
                    callConnected.password = E164NumberUtils.normalizeNumber(messageParts[5]);
                    SecureLog.infoStrict(TAG, "consume() posting callConnected.sls=" + callConnected.username + " - callConnected.far=" + callConnected.password);
                    EventBus.getDefault().post(callConnected);
                }

                // Example: "CALLTRANSFER:Ring" gives key and value "Ring". Three words give the
                // first as key and the third as value, the middle one unused; two, four, five or
                // six words post no KeyValuePair.
                if (messageParts.length == 3) {
                    evt.key = messageParts[0];
                    evt.value = messageParts[2];
                } else if (messageParts.length == 1) {
                    evt.key = messageParts[0];
                    evt.value = messageParts[0];
                }

                if (evt.key != null && evt.value != null) {
                    SecureLog.infoStrict(TAG, "consume() posting evt.subject=" + evt.key + " - evt.event=" + evt.value);
                    EventBus.getDefault().post(evt);
                }
            }

        }
        return result;
    }

    interface CallTransferEvents {
        String RING = "Ring";
        String UP = "Up";
        String TARGET_HANGUP = "transfer_target_hangup";
        String TRANSFEREE_HANGUP = "transferee_hangup";
    }

    interface CallTransferStatuses {
        String TRANSFEREE_HANGUP = "transferee_hangup";
        String TARGET_HANGUP = "transfer_target_hangup";
        String CALLING_TRANSFER_TARGET = "calling_transfer_target";
    }
}
