/*
 * Sends the activation and deactivation SMS for visual voicemail and tracks whether each send
 * succeeded. Each send builds its text from fixed prefixes and the app's manifest version name,
 * then sends it to the given number with a PendingIntent for a broadcast action. It then registers
 * a matching receiver for that action. The receiver reads the send result code, writes the next
 * app state into VvmSettings, and unregisters itself. The built texts are kept in static fields
 * shared by all instances.
 */
package com.sydera.myids_vvm.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;
import app.log.SecureLog;
import app.audio.VvmSettings;
import app.voicemail.VvmLogger;

/**
 * Sends Activation Sms.
 */
    public class SmsActivationSender {

    private static final String LOG = "SmsInitialization";
    static final short SMS_PORT = 5498;
    public static final String SENT_ACTION = "SMS_SENT_ACTION";
    public static final String SENT_DEACTIVATE_ACTION = "SENT_ACTION_DEACTIVATE";
    public static final String DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
    public static final String VVM_PREFIX = "//VVM";
    public static final String ACTIVATE_PREFIX = "Activate:pv=12;";
    public static final String DEACTIVATE_PREFIX = "Deactivate:pv=12;";
    public static final String CONTENT_TYPE_PREFIX = "ct=Examplecorp.VVM.";
    public static final String VERSION_PLACEHOLDER = "x.yz";
    public static final String PORT_SUFFIX = ";pt=5500;";
    private static final VvmLogger LOG2 = VvmLogger.forClass(SmsActivationSender.class);
    /**
     * Holds the literal word "version" until sendActivation first rebuilds it with the real
     * version name.
     */
    public static String lastActivateMessage = ACTIVATE_PREFIX + CONTENT_TYPE_PREFIX + "version" + PORT_SUFFIX + VVM_PREFIX;
    public static String lastDeactivateMessage = DEACTIVATE_PREFIX + CONTENT_TYPE_PREFIX + "version" + VVM_PREFIX;
    private VvmSettings appsState = null;
    private Context context;

    public SmsActivationSender(Context context) {
        this.context = context;
    }

    /**
     * Returns the manifest version name, or null when the context is null or the package lookup
     * throws NameNotFoundException, which is only logged.
     */
    public static CharSequence getVersionFromManifest(Context context) {
        CharSequence version = null;
        if (context != null) {
            try {
                PackageInfo pkgInfo = MAMPackageManagement.getPackageInfo(context.getPackageManager(),
                        context.getPackageName(), 0);

                version = pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                SecureLog.error(LOG, "getVersionFromManifest exception : " + e.getMessage());
            }
        }
        return version;
    }

    /**
     * messageText is the destination address given to sendTextMessage, and it is also stored
     * through Utils as the beacon number. sender is stored as the sender number.
     */
    public void sendActivation(String messageText, String sender) {
        Utils.getInstance().setBeaconNumber(messageText);
        Utils.getInstance().setSenderNumber(sender);
        SmsManager smsManager = SmsManager.getDefault();
        Intent intent = new Intent(SENT_ACTION);
        // Request code 0 and FLAG_IMMUTABLE. Activation and deactivation use different actions, so
        // they get separate PendingIntents.
        PendingIntent sentIntent = MAMPendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // String concatenation turns a null version into the text "null" inside the message.
        lastActivateMessage = ACTIVATE_PREFIX + CONTENT_TYPE_PREFIX + (String) getVersionFromManifest(context) + PORT_SUFFIX + VVM_PREFIX;
        smsManager.sendTextMessage(messageText, null, lastActivateMessage, sentIntent, null);

        LOG2.debug("SENT_ACTION :: " + SENT_ACTION);
        LOG2.debug("RECIPIENT :: " + messageText);
        LOG2.debug("SMS_PORT :: " + SMS_PORT);
        LOG2.debug("SMS_SENDING_MESSAGE :: " + lastActivateMessage);
        // The receiver is registered after sending and removes itself after its first result.
        // Calling this twice before a result registers the same receiver twice.
        context.registerReceiver(sentReceiver, new IntentFilter(SENT_ACTION));
    }

    /**
     * Same flow as sendActivation, but the text carries no port suffix and no beacon number is
     * stored.
     */
    public void sendDeactivation(String messageText, String sender) {
        if (appsState == null) {
            appsState = new VvmSettings();
        }
        Utils.getInstance().setSenderNumber(sender);
        SmsManager smsManager = SmsManager.getDefault();
        Intent intent = new Intent(SENT_DEACTIVATE_ACTION);
        PendingIntent sentIntent = MAMPendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        lastDeactivateMessage = DEACTIVATE_PREFIX + CONTENT_TYPE_PREFIX + (String) getVersionFromManifest(context) + VVM_PREFIX;
        smsManager.sendTextMessage(messageText, null, lastDeactivateMessage, sentIntent, null);

        LOG2.debug("SENT_ACTION_DEACTIVATE :: " + SENT_DEACTIVATE_ACTION);
        LOG2.debug("RECIPIENT :: " + messageText);
        LOG2.debug("SMS_PORT :::: " + SMS_PORT);
        LOG2.debug("SMS_SENDING_MESSAGE :::: " + lastDeactivateMessage);
        if (appsState == null) {
            appsState = new VvmSettings();
        }
        context.registerReceiver(this.deactivateReceiver, new IntentFilter(SENT_DEACTIVATE_ACTION));
    }

    /**
     * Handles the sent result of an activation SMS. On success the state becomes STATUS_SMS_SENT.
     * On the four listed radio errors the state becomes PROVISIONED and a GENERIC_FAILURE
     * broadcast goes out through the outer context.
     */
    private BroadcastReceiver sentReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context mContext, Intent intent) {
            if (appsState == null) {
                appsState = new VvmSettings();
            }

            String info = "Send information: ";

            // Any other result code changes no state and only leads to the unregister below.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    info += "send successful";
                    appsState.setAppState("STATUS_SMS_SENT");
                    LOG2.debug("Sms sent Response " + info);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    info += "send failed, generic failure";
                    appsState.setAppState("PROVISIONED");
                    Intent i = new Intent();
                    i.setAction("GENERIC_FAILURE");
                    context.sendBroadcast(i);
                    break;
            }

            // Unregisters through the same outer context used for registration, so the receiver
            // runs once per send.
            context.unregisterReceiver(this);
        }
    };

    /**
     * Mirrors sentReceiver for deactivation, except that a failed send sets the state to ACTIVATED
     * instead of PROVISIONED.
     */
    private BroadcastReceiver deactivateReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context mContext, Intent intent) {
            if (appsState == null) {
                appsState = new VvmSettings();
            }

            String info = "Send information: ";

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    info += "send successful";
                    appsState.setAppState("STATUS_SMS_SENT");
                    LOG2.debug("Sms sent Response " + info);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    info += "send failed, generic failure";
                    appsState.setAppState("ACTIVATED");
                    Intent i = new Intent();
                    i.setAction("GENERIC_FAILURE");
                    context.sendBroadcast(i);
                    break;
            }

            context.unregisterReceiver(this);
        }
    };

    /**
     * Unregisters only the deactivation receiver when the object is collected. Android throws
     * IllegalArgumentException for a receiver that is not registered, which the catch absorbs.
     */
    @Override
    protected void finalize() throws Throwable {
        if (context != null) {
            if (deactivateReceiver != null) {
                try {
                    context.unregisterReceiver(deactivateReceiver);
                } catch (IllegalArgumentException e) {
                    LOG2.debug("no need to unregister as broadcast is already unregistered");
                }
                deactivateReceiver = null;
            }
        } else {
            LOG2.debug("unable to unregister broadcast as context is null in finalize method");
        }
    }
}
