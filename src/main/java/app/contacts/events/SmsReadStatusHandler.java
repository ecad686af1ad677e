/*
 * Turns read-status push payloads into message status updates. enqueue wraps the payload in an
 * Intent for BackProcessorService, registering a handler under ACTION if none exists, and the
 * service later calls runAction, which hands the payload to processReadStatus. That method builds
 * a fresh instance per payload, parses its tokens into the instance fields, then finds the thread
 * for the normalized destination in the active identity and updates its status with the parsed
 * read time.
 */
package app.contacts.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.BaseServiceAction;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.E164NumberUtils;

import app.log.SecureLog;

public class SmsReadStatusHandler extends BaseServiceAction {
    private static final String TAG = "SmsReadStatusImpl";
    private static final String ACTION = "com.sydera.myids.service.action.SmsReadStatusImpl";

    /**
     * Stripped with replaceAll, which treats it as a regex; it has no special regex characters, so
     * it matches literally.
     */
    private static final String PREFIX = "SMS:READSTATUS:";
    private static final String TOKEN_THREAD = "t=";
    private static final String TOKEN_SOURCE = "s=";
    private static final String TOKEN_DEST = "d=";
    private static final String TOKEN_SEQ = "sq=";
    private static final String TOKEN_TIMESTAMP = "ts=";
    private static final String DELIMITER = ";";
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";

    /**
     * Stays 0 when the payload has no ts token or its timestamp fails to parse.
     */
    private long readMsgTimeMillis;
    private String threadId;
    private String source;
    private String destination;
    private String seq;

    /**
     * For "SMS:READSTATUS:t=12;s=100;d=200;sq=5" parsing yields thread "12", source "100",
     * destination "200", seq "5" and time 0; the fields are logged after the update attempt.
     */
    public static void processReadStatus(String pushData) {
        SmsReadStatusHandler srs = new SmsReadStatusHandler();
        srs.parseReadStatus(pushData);
        srs.updateMessageStatus();
        SecureLog.infoRedacted(TAG, "SmsReadStatusImpl [mThreadId=" + srs.getThreadId()
                + ", mSource=" + srs.getSource()
                + ", mDestination=" + srs.getDestination() + ", mSeq=" + srs.getSeq()
                + ", mReadMsgTimeMillis=" + srs.getReadMsgTimeMillis() + "]");
    }

    private void parseReadStatus(String pushData) {
        // Null, empty or prefix-less data parses nothing, leaving the string fields null and the
        // time 0.
        if (!TextUtils.isEmpty(pushData) && pushData.contains(PREFIX)) {
            pushData = pushData.replaceAll(PREFIX, "");
            // Tokens may come in any order; String.split drops trailing empty tokens.
            String[] pushTokens = pushData.split(DELIMITER);
            for (int i = 0; i < pushTokens.length; i++) {
                // Order matters: a ts token also contains "s=", so it must be tested before the
                // source token, and each token goes only to the first key it matches.
                if (pushTokens[i].contains(TOKEN_TIMESTAMP)) {
                    String rcvDate = pushTokens[i].replaceAll(TOKEN_TIMESTAMP, "");
                    try {
                        setReadMsgTimeMillis(MessageUtils.parseTimestamp(rcvDate));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (pushTokens[i].contains(TOKEN_THREAD)) {
                    // replaceAll removes every occurrence of the key, including any inside the
                    // value, and the result is then trimmed.
                    setThreadId(pushTokens[i].replaceAll(TOKEN_THREAD, "").trim());
                } else if (pushTokens[i].contains(TOKEN_SOURCE)) {
                    setSource(pushTokens[i].replaceAll(TOKEN_SOURCE, "").trim());
                } else if (pushTokens[i].contains(TOKEN_DEST)) {
                    setDestination(pushTokens[i].replaceAll(TOKEN_DEST, "").trim());
                } else if (pushTokens[i].contains(TOKEN_SEQ)) {
                    setSeq(pushTokens[i].replaceAll(TOKEN_SEQ, "").trim());
                }
            }
        }
    }

    public static void enqueue(Context context, String pushData) {

        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.SMSMESSAGE_PUSH", pushData);

        // Registration happens once per ACTION; later calls reuse the registered handler.
        if(!BackProcessorService.hasHandler(ACTION))
            BackProcessorService.registerHandler(ACTION, new SmsReadStatusHandler());

        BackProcessorService.enqueueAction(context, intent);
    }

    private void updateMessageStatus() {
        try {
            String address = E164NumberUtils.normalizeNumber(getDestination());
            // Adds a leading plus when absent, so a normalized "123" becomes "+123"; an empty
            // result is left as is.
            if ((!TextUtils.isEmpty(address)) && (address.contains("+") == false)) {
                address = "+" + address;
            }

            RecordTag recordTag = MessageHelper.getInstance()
                    .findThreadForAddress(address, MyIDsApplication.getActiveIdentityId(), 0);
            // The status is updated only when a thread with a positive id is found.
            if ((recordTag != null) && (recordTag.getId() > 0)) {
                MessageHelper.getInstance().updateMessageStatus(recordTag.getId(),
                        MyIDsApplication.getActiveIdentityId(), getReadMsgTimeMillis());
            }
        } catch (Exception e) {
            // Exceptions are logged by message and swallowed, so runAction returns normally.
            SecureLog.error(TAG, "updateMessageStatusDB() - Exception : " + e.getMessage());
        }
    }

    public String getDestination() {
        return this.destination;
    }

    public long getReadMsgTimeMillis() {
        return this.readMsgTimeMillis;
    }

    public String getSource() {
        return this.source;
    }

    public String getThreadId() {
        return this.threadId;
    }

    public String getSeq() {
        return this.seq;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Takes a boxed Long that is unboxed into the primitive field, so null would throw
     * NullPointerException.
     */
    public void setReadMsgTimeMillis(Long readMsgTimeMillis) {
        this.readMsgTimeMillis = readMsgTimeMillis;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
    public void setSource(String source) {
        this.source = source;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    @Override
    public void runAction(Bundle args) {
        // Uses the same extra key that enqueue writes.
        String pushData = args.getString("com.sydera.myids.service.extra.SMSMESSAGE_PUSH");
        processReadStatus(pushData);
    }
}
