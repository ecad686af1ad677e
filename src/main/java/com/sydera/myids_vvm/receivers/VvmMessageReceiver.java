/*
 * Rebuilds the full text of an incoming SMS and forwards it to SMSReceiver.handleTextMessage only
 * when it holds the VVM marker; other SMS are ignored.
 */
package com.sydera.myids_vvm.receivers;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids_vvm.sms.SMSReceiver;

/**
 * Watches incoming text SMS (android.provider.Telephony.SMS_RECEIVED) for OMTP visual voicemail
 * messages and hands their text to SMSReceiver.handleTextMessage.
 */
public class VvmMessageReceiver extends MAMBroadcastReceiver {

    private static final String VVM_PREFIX = "//VVM:";

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // Parts of a multipart SMS come as separate entries; appending them in order rebuilds one
        // body, and null parts or null bodies are skipped.
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        // The marker may sit anywhere in the joined text, not only at its start.
        if (body.indexOf(VVM_PREFIX) >= 0) {
            SMSReceiver.handleTextMessage(body.toString(), context);
        }
    }
}
