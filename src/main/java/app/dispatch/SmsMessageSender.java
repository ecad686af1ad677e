/*
 * Hands an outgoing text to the SMS helpers in MessageUtils and keeps the last number, body and
 * emergency flag so the text can be sent again. onSyncCompleted stores these values and sends at
 * once. sendPending replays with the stored flag, while sendPendingIfNeeded decides again by
 * checking whether the number is an emergency number. Both replays expect onSyncCompleted to have
 * run first.
 */
package app.dispatch;

import app.contact.Identity;
import app.ui.callbacks.SyncCallback;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.PhoneUtil;

public class SmsMessageSender implements SyncCallback {
    private static final String TAG = "SMSMessage";
    private String body;
    private String contact;
    private String number;
    private long time;
    private boolean pending;

    /**
     * Emergency sends open the SMS helper with the number only and drop the body; other sends
     * include the body.
     */
    private void showSms(String number, String contact, boolean isEmergency) {
        if (isEmergency) {
            MessageUtils.sendSms(number);
        } else {
            MessageUtils.sendSmsWithBody(number, contact);
        }
    }

    private void showSmsIfNeeded(String number, String contact) {
        if (PhoneUtil.isEmergencyNumber(number)) {
            MessageUtils.sendSms(number);
        } else {
            MessageUtils.sendSmsWithBody(number, contact);
        }
    }

    @Override
    public boolean onSyncRequested(Identity contact, RecordTag messageType, MessageRecord message) {
        return true;
    }

    /**
     * Stores the second argument as number and the third as body, in that order.
     */
    @Override
    public boolean onSyncCompleted(Identity contact, String number, String body, long ts, boolean isEmergency) {
        this.number = number;
        this.body = body;
        this.pending = isEmergency;
        showSms(number, body, isEmergency);
        return true;
    }

    public void sendPending() {
        showSms(number, body, pending);
    }

    public void sendPendingIfNeeded() {
        showSmsIfNeeded(number, body);
    }

}
