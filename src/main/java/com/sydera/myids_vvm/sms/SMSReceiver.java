package com.sydera.myids_vvm.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Receives the OMTP visual voicemail SMS: a data SMS (android.intent.action.DATA_SMS_RECEIVED,
 * PDUs in the "pdus" extra), or the text of one that reached the app another way
 * (handleTextMessage). Each goes to an SmsHandlerImpl, which provisions the mailbox from a STATUS
 * message and starts the mailbox sync for a SYNC message.
 */
public class SMSReceiver extends MAMBroadcastReceiver {

    /** Date format of the OMTP SYNC message's time field. */
    private static final String OMTP_DATE_FORMAT = "dd/MM/yyyy HH:mm Z";

    private static SmsHandlerImpl newHandler() {
        return new SmsHandlerImpl(new OmtpMessageParser(new SimpleDateFormat(OMTP_DATE_FORMAT, Locale.US)));
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = extras != null ? (Object[]) extras.get("pdus") : null;
        if (pdus != null && pdus.length > 0) {
            newHandler().onPdus(pdus);
        }
    }

    /** Handles the text of a VVM SMS (//VVM:STATUS:... or //VVM:SYNC:...). */
    public static void handleTextMessage(String body, Context context) {
        newHandler().processMessageBody(body);
    }
}
