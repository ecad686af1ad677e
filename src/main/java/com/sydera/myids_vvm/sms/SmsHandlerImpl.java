/*
 * Receives incoming visual voicemail SMS, as raw PDUs or as text, and acts on what they say. It
 * joins the PDU parts and decodes them, then sends the text to OmtpMessageParser. The parsed
 * message calls back into this object through onSmsParsed. A SYNC result goes to onPartReceived,
 * which queues inbox or mailbox sync work when a network is up. A STATUS result goes to
 * onPartFailed, which stores the server and account details, updates the app state in VvmSettings
 * and may start mailbox setup. Failures are reported as PARSING_ERR or deactivation broadcasts.
 */
package com.sydera.myids_vvm.sms;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.sydera.myids_vvm.imap.ImapInterface;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.imap.ImapInterfaceServiceForBackground;
import com.sydera.myids_vvm.imap.LocalDbCreator;
import com.sydera.myids_vvm.sms.VvmEnums.ProvisioningStatus;
import com.sydera.myids_vvm.sms.VvmEnums.StatusReturnCode;
import app.log.SecureLog;
import app.model.Preferences;
import app.model.UserAccount;
import app.main.VvmApp;
import app.audio.VvmSettings;
import app.voicemail.NetworkState;
import app.voicemail.VvmLogger;
import com.sydera.multilineforintune.R;

public class SmsHandlerImpl implements SmsEventListener, SmsParserListener.ResultHandler, LocalDbCreator.ResultCallback {

    private final OmtpMessageParser parser;
    public static final String SYNC_BROADCAST_ACTION = "com.sydera.SMS_SYNC_BROADCAST_ACTION";
    public static final String DEACTIVATE_BROADCAST_ACTION = "com.sydera.SMS_CONTAINS_DEACTIVATE";

    private static final VvmLogger LOG = VvmLogger.forClass(SmsHandlerImpl.class);
    private static final String TAG = SmsHandlerImpl.class.getSimpleName();
    /**
     * Holds the latest joined SMS text; onPdus rewrites it after each PDU.
     */
    private String lastMessageBody = "";
    private VvmSettings appsState;
    private byte[]bodyBytes = null;

    /**
     * Toast.makeText needs a Looper on the calling thread, and onPartFailed shows toasts on
     * whichever thread delivers the message.
     */
    public SmsHandlerImpl(OmtpMessageParser parser) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        this.parser = parser;
    }

    /**
     * The account is looked up by the trimmed SYNC id. An unknown id does nothing.
     */
    private void handleNewMessage(SyncMessage message) {
        LOG.debug("Received SYNC message with NEW_MESSAGE type :");
        Preferences config = VvmApp.getConfig();
        String SLSAccountName = message.getId().trim();
        UserAccount userAccount = config.getUserSettings(SLSAccountName);
        if (userAccount != null) {
            long verificationDate = config.getLongPref(SLSAccountName);
            NetworkState networkState = NetworkState.getInstance();
            // An expired verification blocks the sync unless Wi-Fi is connected; mobile data alone
            // is not enough here.
            if (userAccount.isExpired(verificationDate) && !networkState.isWifiConnected()) return;
            if (!userAccount.isPremium()) {
                userAccount.setVerified(true);
                userAccount.getBadgeCount();
            }
            startInboxBackgroundSync(message.getNewMessageCount(), message.getTimeMillis(), SLSAccountName);
        }
    }

    private void sendDeactivateBroadcast() {
        Intent intent = new Intent();
        intent.setAction(SmsHandlerImpl.DEACTIVATE_BROADCAST_ACTION);
        VvmApp.getContext().sendBroadcast(intent);
    }

    private void sendSyncBroadcast() {
        Intent i = new Intent();
        i.setAction(SmsHandlerImpl.SYNC_BROADCAST_ACTION);
        VvmApp.getContext().sendBroadcast(i);
    }

    /**
     * Queues mailbox-update work on the background service only when Wi-Fi or mobile data is
     * connected; otherwise the SYNC is dropped.
     */
    private void startMailboxBackgroundSync(SyncMessage message) {

                LOG.debug("startAllMailboxBackgroundSync");
                String SLS = message.getId().trim();
                NetworkState networkState = NetworkState.getInstance();
                if ((networkState.isWifiConnected() || networkState.isMobileConnected())) {
                    Intent intent = new Intent();
                    intent.putExtra("slsNumber", SLS);
                    intent.putExtra("com.sydera.BACKGROUND_SERVICE_SELECTION",
                            Utils.ServiceSelection.BACKGROUND_SERVICE_SELECTION_MAILBOX_UPDATE.ordinal());

                    ImapInterfaceServiceForBackground.enqueueBackgroundWork(intent);
                }
    }

    /**
     * Passes the new-message count, time and account number to ImapInterfaceService with the NM
     * service selection. Nothing is queued while offline.
     */
    private void startInboxBackgroundSync(int count, Long time, String SLS) {
        LOG.debug("startInboxBackgroundSync");
        NetworkState networkState = NetworkState.getInstance();
        if ((networkState.isWifiConnected() || networkState.isMobileConnected())) {
            Intent intent = new Intent(VvmApp.getContext(), ImapInterfaceService.class);
            intent.putExtra("SyncMessage.getNewMessageCount", count);
            // The time goes in as a String, and a null Long becomes the text "null".
            intent.putExtra("SyncMessage.getNewMessageDateTime", "" + time);
            intent.putExtra("slsNumber", SLS);
            intent.putExtra("com.sydera.SERVICE_SELECTION",
                    Utils.ServiceSelection.BACKGROUND_SERVICE_SELECTION_NM.ordinal());
            ImapInterfaceService.enqueueImapWork(VvmApp.getContext(), intent);
        }
    }

    /**
     * Parse errors are only logged. A null text throws IllegalArgumentException to the caller.
     */
    @Override
    public void onText(String msg) {
        try {
            SmsParserListener listener = parser.parse(msg);
            listener.onSmsParsed(this);
        } catch (VvmParseException e) {
            LOG.warning("Error while parsing: " + msg, e);
        }
    }

    /**
     * Any result, true or false, just broadcasts SYNC_BROADCAST_ACTION so listeners refresh.
     */
    @Override
    public void onResult(Boolean result) {
        LOG.debug("sending sms sync broadcast");
        sendSyncBroadcast();
    }

    /**
     * appsState is created first inside the try so that the catch can read it. Any exception,
     * including a PDU that is not a byte[], switches STATUS_SMS_SENT back to PROVISIONED and
     * broadcasts PARSING_ERR.
     */
    @Override
    public void onPdus(Object[] pduObjects) {
        String messageBody = "";
        String omtpSmsMessageBody = "";

        try {
            if (appsState == null) {
                appsState = new VvmSettings();
            }
            LOG.debug("omtpSmsPdus length = " + pduObjects.length);

            for (int j = 0; j < pduObjects.length; j++) {
                byte[] omtpSmsPdu = (byte[]) pduObjects[j];

                // Tries the default decoding first and falls back to decodeFromPdu. An empty
                // result from both adds nothing to the joined text.
                messageBody = VvmMessageDecoder.decodeIfVvm(omtpSmsPdu);
                LOG.debug("pdu [" + j + "] length = " + omtpSmsPdu.length);

                if (!messageBody.equals("")) {
                    LOG.debug("byte[] to UTF8[" + j + "] length = " + messageBody.length());
                    LOG.debug("Default Encoding detected");
                } else {
                    messageBody = VvmMessageDecoder.decodeFromPdu(omtpSmsPdu);
                    if (messageBody.equals("")) {
                        LOG.info("Unknown encoding, neither default nor GSM");
                        messageBody = "";
                    } else {
                        LOG.debug("byte[] to UTF8[" + j + "] length = " + messageBody.length());
                        LOG.debug("GSM Encoding detected");
                    }
                }

                // For example, the parts "//VVM:STATUS:a=1;" and "b=2" are joined and parsed once,
                // only at the last part.
                omtpSmsMessageBody += messageBody;
                lastMessageBody = omtpSmsMessageBody;

                // The parts of one long SMS come in order: the text is read once it is whole.
                if (j < pduObjects.length - 1) {
                    continue;
                }

                // "Deactivate" anywhere in the text wins over SYNC or STATUS and skips parsing
                // entirely.
                if (lastMessageBody.contains("Deactivate")) {
                    LOG.debug("deactvitating as message contains deactivate");
                    Intent intent = new Intent();
                    intent.setAction(DEACTIVATE_BROADCAST_ACTION);
                    VvmApp.getContext().sendBroadcast(intent);
                } else {
                    SmsParserListener listener;

                    if (lastMessageBody.contains("//VVM:SYNC:")) {
                        // SYNC text is ignored unless the stored app state is exactly ACTIVATED;
                        // STATUS text is parsed in any state.
                        if (!appsState.getAppState().equals("ACTIVATED")) {
                            LOG.debug("Received SYNC in place of Status SMS, Hence ignore.");
                            continue;
                        }
                        listener = parser.parse(omtpSmsMessageBody);
                    } else if (lastMessageBody.contains("//VVM:STATUS:")) {
                        listener = parser.parse(omtpSmsMessageBody);
                    } else {
                        continue;
                    }
                    listener.onSmsParsed(this);
                }
            }
        } catch (Exception e) {
            LOG.debug("STATE :: Changed to PROVISIONED due to failed to parse userData: " + e);

            // Only a pending activation (STATUS_SMS_SENT) is reset; other states stay as they
            // were.
            if (appsState.getAppState().equals("STATUS_SMS_SENT")) {
                appsState.setAppState("PROVISIONED");
            }

            Intent intent = new Intent();
            intent.setAction("PARSING_ERR");
            intent.putExtra("PARSING_ERR", "Parsing");
            VvmApp.getContext().sendBroadcast(intent);
        }
    }

    /**
     * NEW_MESSAGE and MAILBOX_UPDATE start sync work. GREETINGS_UPDATE is only logged, and any
     * other trigger is ignored.
     */
    @Override
    public void onPartReceived(SyncMessage message) {
        LOG.debug("Received SYNC message:\n" + message);
        switch (message.getSyncTriggerEvent()) {
            case NEW_MESSAGE:
                handleNewMessage(message);
                break;
            case MAILBOX_UPDATE:
                LOG.debug("Received SYNC message with MAILBOX_UPDATE type :");
                startMailboxBackgroundSync(message);
                break;
            case GREETINGS_UPDATE:
                LOG.debug("Received SYNC message with GREETINGS_UPDATE type :");
                break;
        }
    }


    /**
     * Runs for a parsed STATUS message; a null message does nothing. The mailbox is the IMAP user
     * name before the first "/", so "123/x" gives "123" and a name without "/" is used whole.
     * Nothing is stored unless an account exists for that mailbox.
     */
    @Override
    public void onPartFailed(final StatusMessage message) {

        if (appsState == null) {
            appsState = new VvmSettings();
            LOG.debug("Received STATUS message:\n");
        }

        if (message != null) {
            final Preferences prefs = VvmApp.getConfig();
            // Debug mode is set to true only when the return code is SUCCESS, and false otherwise.
            prefs.setDebugMode((message.getReturnCode() == StatusReturnCode.SUCCESS) ? true : false);

            try {
                if (message.getImapUserName() != null) {
                    final String[] imapUsername = message.getImapUserName().split("/");

                    final String mailbox = imapUsername[0];
                    final UserAccount userAccount = prefs.getUserSettings(mailbox);
                    if (userAccount != null) {

                        prefs.setServerUrl(message.getServerAddress());
                        userAccount.setTimezone(message.getImapUserName());
                        userAccount.setEmail(message.getImapPassword());
                        userAccount.setStatusText(prefs.getNotificationSound());
                        // A null or non-numeric port throws NumberFormatException. The catch below
                        // then broadcasts PARSING_ERR, and saveDetails and the state changes after
                        // this line are skipped.
                        userAccount.setLastSeen(Integer.parseInt(message.getImapPort()));
                        userAccount.getBadgeCount();

                        appsState.saveDetails(message.getProvisioningStatus(), message.getReturnCode(), message.getResetGreetingsOnActivation(), message.getSubscriptionUrl(), prefs.getNotificationSound(), message.getTuiAccessNumber(), message.getClientSmsDestinationNumber(), message.getImapPort(), message.getImapUserName(), message.getImapPassword(), message.getSmtpPort(), message.getSmtpUserName(), message.getSmtpPassword(), message.getMaxAllowedGreetingsLength(), message.getMaxAllowedVoiceSignatureLength(), 1);
                        LOG.debug("SAVED STATUS message:\n");

                        // SUBSCRIBER_PROVISIONED asks for deactivation, SUBSCRIBER_UNKNOWN records
                        // that state and shows a toast, and every other status may resume the app.
                        if (message.getProvisioningStatus().equals(ProvisioningStatus.SUBSCRIBER_PROVISIONED)) {
                            LOG.debug("got provisitoning status message. So deactivating");
                            sendDeactivateBroadcast();
                        } else if (message.getProvisioningStatus().equals(ProvisioningStatus.SUBSCRIBER_UNKNOWN)) {
                            Toast.makeText(VvmApp.getContext(),
                                    VvmApp.getContext().getResources().getString(R.string.subscriber_unknown),
                                    Toast.LENGTH_LONG).show();
                            appsState.setAppState("SUBSCRIBER_UNKNOWN");
                        } else {
                            //If app was suspended, then re-activate the app
                            LOG.debug("If app was suspended, then re-activate the app");
                            if (appsState == null || appsState.getAppState() == null) {
                                SecureLog.warn(TAG, "SmsHandlerImpl.visit: ResponseSharedPrefs or getAppsState() is null, exiting");
                                return;
                            }

                            // Only a state of SUBSCRIBER_UNKNOWN becomes ACTIVATED; other states
                            // are kept.
                            if (appsState.getAppState().equals("SUBSCRIBER_UNKNOWN")) {
                                appsState.setAppState("ACTIVATED");
                                Toast.makeText(VvmApp.getContext(),
                                        VvmApp.getContext().getResources().getString(R.string.active),
                                        Toast.LENGTH_LONG).show();
                            }

                            long verificationDate = prefs.getLongPref(mailbox);
                            NetworkState networkState = NetworkState.getInstance();

                            // Mailbox setup runs if the verification has not expired, or, if it
                            // has, only on Wi-Fi.
                            if (!userAccount.isExpired(verificationDate) || networkState.isWifiConnected()) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            new ImapInterface(VvmApp.getContext()).initMailboxes(mailbox);
                                        }catch (Exception ee){
                                            ee.printStackTrace();
                                        }

                                    }
                                };
                                // Runs on a new thread so this handler is not blocked. Its
                                // exceptions are only printed and never reach the PARSING_ERR
                                // catch.
                                new Thread(r).start();
                            }

                        }
                    }
                }
            } catch (Exception e) {

                LOG.warning("Error while saving status details", e);
                Intent intent = new Intent();
                intent.setAction("PARSING_ERR");
                intent.putExtra("PARSING_ERR", "Parsing");
                VvmApp.getContext().sendBroadcast(intent);
            }
        }

    }

    /**
     * Routes a complete text the same way onPdus does, but with no "Deactivate" check and no
     * ACTIVATED gate for SYNC. Only VvmParseException is caught.
     */
    public void processMessageBody(String messageBody)
    {
        try {
            if (appsState == null) {
                appsState = new VvmSettings();
            }
            lastMessageBody = messageBody;
            // A null body throws NullPointerException here, before any parsing.
            LOG.debug("VVM messageBody length " + messageBody.length());
            SmsParserListener listener;

            //TO handle SYNC message
            if (lastMessageBody.contains("//VVM:SYNC:")) {
                listener = parser.parse(messageBody);
            }
            else if (lastMessageBody.contains("//VVM:STATUS:")) {
                LOG.debug("Called Parsing message body");
                listener = parser.parse(messageBody);
            } else {
                LOG.debug("processMessageBody: Neither SYNC nor STATUS.");
                return;
            }
            listener.onSmsParsed(this);
        } catch (VvmParseException e) {

            // As in onPdus, only STATUS_SMS_SENT goes back to PROVISIONED before PARSING_ERR is
            // broadcast.
            LOG.debug("processMessageBody: Changed to PROVISIONED due to failed to parse userData: " + e);
            if (appsState.getAppState().equals("STATUS_SMS_SENT")){
                appsState.setAppState("PROVISIONED");
            }

            Intent intent = new Intent();
            intent.setAction("PARSING_ERR");
            intent.putExtra("PARSING_ERR", "Parsing");
            VvmApp.getContext().sendBroadcast(intent);
        }

    }

}
