/*
 * Receives incoming SMS, joins the message parts into one body and routes it. A body that
 * completes an outstanding PIN request is turned into credentials and posted on the EventBus, and
 * a body containing //VVM is dropped. Any other message is looked up by sender; if the sender
 * entry is not dirty or is visible, a notification tone may play and the message is logged through
 * LogMessageHandler. Empty bodies are ignored, and any exception is logged in onMAMReceive.
 */
package com.sydera.myids.service.receivers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Pair;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.proclet.LogMessageHandler;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;

import app.contact.Identity;
import app.contact.LookupState;
import app.contacts.events.ExchangeCredentials;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

/**
 *  Receiver for Sms messages.
 */
public class SmsBroadcastReceiver extends MAMBroadcastReceiver
{
    private static final String TAG = "SmsBroadcastReceiver";

    /**
     * Holds the lookup result for the most recently routed sender; being static, it persists
     * across broadcasts in the same process.
     */
    private static LookupState lastSender;

    /**
     * Plays the notification tone for a sender found by number; for an unknown sender (id -1) it
     * plays only when searchSorted finds an identity matching algorithm=0. The Identity is closed
     * in finally whether or not the search throws.
     */
    private void clearSenderEntry(String msgSender)
    {
        long contactId = Identity.lookupByNumber(msgSender).id;
        if(contactId == -1)
        {

            Identity user = new Identity();
            try
            {
                if(user.searchSorted("algorithm=?", new String[] {"0"}, null))
                {
                    // Notification tone here
                    AuralFeedback.getInstance().playNotificationTone(null);
                    user.close();
                }
            }
            catch(Exception e)
            {
                SecureLog.error(TAG, "SmsBroadcastReceiverexception : " + e.getMessage());
            }
            finally
            {
                user.close();
            }
        }
        else
        {
            AuralFeedback.getInstance().playNotificationTone(null);
        }
    }

    /**
     * Returns true when the body was taken as a PIN, so the caller stops routing it.
     */
    boolean handlePinCode(String msgSender, String msgBody)
    {

        boolean intercepted = false;

        if (MyIDsApplication.getSettingsStore().isPinRequestOutstanding())
        {
            // The length test uses the trimmed body but isDigitsOnly sees the untrimmed text, so
            // surrounding spaces reject the code; e.g. 123456 (length 6) passes, while a 10-digit
            // body fails the upper bound.
            SecureLog.debug(TAG, "AppState: pin request outstanding");

            // Only digit codes of a valid length are taken as a PIN.
            if(((TextUtils.getTrimmedLength(msgBody) >= 6) &&
               (TextUtils.getTrimmedLength(msgBody) < 10)) &&
              (TextUtils.isDigitsOnly(msgBody)))
            {
               // This is a code, send to UI.
               SecureLog.debug(TAG, "Message body has length 6 and is digits only. " +
                                     "Sending code to UI");

               // The PIN is stored as the password and the outstanding flag is cleared before the
               // event is posted, so a second matching SMS is not intercepted.
               ExchangeCredentials credentials = new
                                    ExchangeCredentials("0", "have pin",
                                    PhoneUtil.digitsOnly(msgBody));
                                             // Clear pending PIN request flag.
               MyIDsApplication.getSettingsStore().setPinRequestOutstanding(false);
               MyIDsApplication.getSettingsStore().setPassword(credentials.password);
               EventBus.getDefault().post(credentials);
               intercepted = true;
            }
        }

        return intercepted;
    }

    /**
     * Any non-empty body containing //VVM counts; the sender is not examined.
     */
    boolean isVvmMessage(String msgSender, String msgBody)
    {
        boolean isVvm = false;
        SecureLog.debug(TAG, "checkForVVM >|" + msgBody + "|<");

        if ((!TextUtils.isEmpty(msgBody)) && (msgBody.contains("//VVM")))
        {
            SecureLog.infoRedacted(TAG, "This is a VVM message - pass");
            isVvm = true;
        }

        return isVvm;
    }

    /*
     * Extract all the PDUs from the intent.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    Pair<String, String> getMessagesFromPdus(Intent intent)
    {
        // Path used before Lollipop: decodes each raw PDU with the format extra and appends its
        // display body. With no extras it returns a null sender and an empty body.
        StringBuilder builder = new StringBuilder();
        /*
         * Get message.
         */
        Bundle bundle = intent.getExtras();
        Object messages[] = null;
        String from = null;
        if (bundle != null)
        {
            messages = (Object[]) bundle.get("pdus");
            /*
             * Concatenate all pieces of the message together.
             */
            for (Object msg : messages)
            {
                String format = bundle.getString("format");
                SmsMessage currentMessage = SmsMessage.createFromPdu(
                        (byte[]) msg, format);
                String msgSender = currentMessage.getOriginatingAddress();
                // The sender comes from the first part whose normalized address is non-empty;
                // later parts only add text.
                if (TextUtils.isEmpty(from))
                {
                    msgSender = E164NumberUtils.normalizeNumber(msgSender);
                    from = msgSender;
                }

                String msgBody = currentMessage.getDisplayMessageBody();
                builder.append(msgBody);
            }
        }
        return new Pair<>(from, builder.toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    Pair<String, String> getMessagesFromIntent(Intent intent)
    {
        StringBuilder builder = new StringBuilder();
        String from = null;
        // The platform helper decodes all parts, and parts with a null body add nothing.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        for(SmsMessage currentMessage: messages)
        {
            String msgSender = currentMessage.getOriginatingAddress();
            if (TextUtils.isEmpty(from))
            {
                msgSender = E164NumberUtils.normalizeNumber(msgSender);
                from = msgSender;
            }

            if (currentMessage.getMessageBody() != null)
                builder.append(currentMessage.getMessageBody().toString());
        }

        return new Pair<>(from, builder.toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onMAMReceive(Context context, Intent intent)
    {
        try {
            SecureLog.debug(TAG, "Sms message received");

            Pair<String, String> result;
            // Both helpers return the same pair shape: normalized sender first, concatenated body
            // second.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                result = getMessagesFromIntent(intent);
            }
            else
            {
                result = getMessagesFromPdus(intent);
            }

            String msgSender = result.first;
            String msgBody = result.second;

            SecureLog.infoStrict(TAG, "sender=" + msgSender);

            if (msgBody.length() > 0)
            {
                if (!handlePinCode(msgSender, msgBody))
                {
                    if (!isVvmMessage(msgSender, msgBody))
                    {
                        lastSender = Identity.lookupByNumber(msgSender);
                        // A dirty identity is logged only when it is also visible.
                        if (!lastSender.isDirty ||
                             lastSender.isVisible)
                        {
                            SecureLog.infoStrict(TAG, "Log Message: " + msgSender + "-" + msgBody);
                            clearSenderEntry(msgSender);
                            // The tone is handled before the message is logged.
                            LogMessageHandler.getInstance().logIncomingMessage(msgSender, msgBody, "" , null, null, null, null, false, null, null, null, null, null, null);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            SecureLog.error("SmsBroadcastReceiver", "SmsBroadcastReceiver exception: " + e);
        }
    }
}
