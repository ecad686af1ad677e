package com.sydera.myids.messaging.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.service.actions.SendMessageAction;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.NotificationHelper;

import app.log.SecureLog;
import app.sip.account.SipManager;

/**
 * Receives the taps on the app's notifications (NotificationHelper builds the intents):
 * - KEY_THREAD_ID Long.MAX_VALUE / Long.MIN_VALUE: answer / dismiss buttons of the incoming call
 *   notification, for the number in KEY_PHONE_NUMBER;
 * - a positive KEY_THREAD_ID: a message notification; with inline reply text (REPLY_ACTION) the
 *   text is sent to that thread, else the thread is opened;
 * - no thread id: the grouped summary; the home screen opens.
 */
public class NotificationClickReceiver extends MAMBroadcastReceiver {

    private static final String TAG = "NotificationClickReceiver";

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        long threadId = intent.getLongExtra(NotificationHelper.KEY_THREAD_ID, 0L);
        String phoneNumber = intent.getStringExtra(NotificationHelper.KEY_PHONE_NUMBER);
        if (threadId == Long.MAX_VALUE) {
            SipManager.answerCall(phoneNumber);
            return;
        }
        if (threadId == Long.MIN_VALUE) {
            SipManager.dismissCall(phoneNumber);
            return;
        }
        if (threadId <= 0) {
            MessageHelper.getInstance().openHomeActivity(context);
            return;
        }
        int threadType = intent.getIntExtra(NotificationHelper.KEY_THREAD_TYPE, 0);
        long identityId = MyIDsApplication.getActiveIdentityId();
        CharSequence reply = null;
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            reply = results.getCharSequence(NotificationHelper.REPLY_ACTION);
        }
        if (!TextUtils.isEmpty(reply)) {
            SecureLog.info(TAG, "notification reply for thread " + threadId);
            SendMessageAction.startSendMessage(context, threadType, identityId, threadId, null,
                    reply.toString(), true, false);
            NotificationHelper.cancelNotification((int) threadId);
        } else {
            MessageUtils.openMessageDetails(threadType, context, identityId, threadId,
                    MessageHelper.getRecipientsForThread(threadId), null, null, true);
        }
    }
}
