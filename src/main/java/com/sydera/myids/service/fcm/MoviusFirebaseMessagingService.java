/*
 * Receives Firebase Cloud Messaging pushes and token changes. onMessageReceived reads the
 * "message" and "type" data fields, and handleMessage dispatches on keywords found in the body, in
 * a fixed order, to diagnostics, SIP wake-up, SMS read status, TDM call, E911 or plain text
 * message handling. onNewToken stores a changed token. For a configured client it then reports the
 * token to the server and, when visual voicemail is enabled, re-registers it for each identity
 * that allows it.
 */
package com.sydera.myids.service.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.GetE911LastCalledAction;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.service.actions.UpdateUserDeviceProclet;
import com.sydera.myids.service.receivers.TdmCallReceiver;
import com.sydera.myids.ui.setting.RunDiagnosticsActivity;
import com.sydera.myids_vvm.sms.SMSReceiver;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.SmsReadStatusHandler;
import app.log.SecureLog;
import app.sip.SipService;

import java.util.Date;

public class MoviusFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    /**
     * Keywords are matched with contains anywhere in the body, not by equality.
     */
    private static final String WAKEUP_KEYWORD = "WAKEUP";
    private static final String WAKEUP_CALL_KEYWORD = "WAKEUP_CALL";
    private static final String PUSHTEST_KEYWORD = "PUSHTEST";
    private static final String E911_KEYWORD = "E911";
    private static final String TDMCALL_KEYWORD = "TDMCALL";

    public static final String SMS_READSTATUS_PREFIX = "SMS:READSTATUS:";

    /**
     * Checks run in order and only the first matching keyword acts; a body containing both WAKEUP
     * and TDMCALL wakes SIP and never reaches TDM parsing. Exceptions from any handler are logged
     * and dropped.
     */
    private void handleMessage(String body, String type) {
        if (body != null) {
            try {
                if (body.contains(PUSHTEST_KEYWORD)) {
                    SecureLog.info(TAG, "##FCM Message inside FCM_PUSHTEST loop");
                    RunDiagnosticsActivity.pushTestPassed = true;
                } else if (body.contains(WAKEUP_KEYWORD) && type != null && type.contains(WAKEUP_CALL_KEYWORD)) {
                    SecureLog.info(TAG, "##FCM Message inside FCMWAKE_call loop");
                    SipService.getInstance().wakeUpOnFcmPush(true);
                } else if (body.contains(WAKEUP_KEYWORD)) {
                    SecureLog.info(TAG, "##FCM Message inside FCMWAKE loop");
                    SipService.getInstance().wakeUpOnFcmPush(false);
                } else if (body.contains(SMS_READSTATUS_PREFIX)) {
                    SecureLog.info(TAG, "##FCM Message inside FCM_SMS_READSTATUS loop");
                    SmsReadStatusHandler.enqueue(this, body);
                } else if (body.contains(TDMCALL_KEYWORD)) {
                    SecureLog.info(TAG, "##FCM Message inside FCM TDM_CALL_PUSH loop");
                    TdmCallReceiver.parseTdmPush(body);
                } else if (body.contains(E911_KEYWORD)) {
                    SecureLog.info(TAG, "##FCM Message inside FCM E911 24hrs loop");
                    // The last E911 call is fetched only when the current identity does not have
                    // the 24-hour E911 flag enabled.
                    if (!MyIDsApplication.getCurrentIdentity().getE911TwentyFourHrsEnable()) {
                        GetE911LastCalledAction.startGetE911LastCalled();
                    }
                } else {
                    // Any body with no known keyword is treated as a text message, and it is
                    // dropped for SMS-only clients.
                    SecureLog.info(TAG, "##FCM Message inside handleTextMessage");
                    if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
                        SMSReceiver.handleTextMessage(body, this);
                    }
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "##FCM Message exception: " + e);
            }
        }
    }

    /**
     * Does nothing when the token is unchanged, which avoids repeating the server update and
     * voicemail registration. TextUtils.equals treats two nulls as equal.
     */
    private void refreshToken(String token) {
        SecureLog.infoStrict(TAG, "" + token);
        Identity id = new Identity();
        try {
            GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();
            String oldToken = gs.getMyidToken();
            SecureLog.debug(TAG, "afterStart FCM: " + new Date().getTime());
            if (!TextUtils.equals(oldToken, token)) {
                gs.setMyidToken(token);
                // The new token is saved even when the client is not configured; only the server
                // update and voicemail registration wait for configuration.
                if (MyIDsApplication.getMainConfig().getGlobalSettings().isConfigured()) {
                    // Update the device token
                    UpdateUserDeviceProclet.start();
                    if (MyIDsApplication.getMainConfig().getGlobalSettings().isEnableVvm()) {
                        String defaultE164 = MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
                        // With no selection the search covers all identities; the do/while handles
                        // the current row before advancing.
                        if (id.searchSorted(null, null, null)) {
                            do {
                                if (id.getVvmEnabled() && id.getVoicemailAllowed()) {
                                    if (MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
                                        SecureLog.info("IdenityAddActivity", "Don't call RegisterVVM adk for SMS only client");
                                    } else {
                                        // Each eligible identity registers with the same default
                                        // primary phone but with its own SIP password and number.
                                        RegisterVvmAction.startRegisterVvm(MyIDsApplication.getContext(),
                                                defaultE164, id.getSipPassword(), id.getNumber());
                                    }
                                } else {
                                    SecureLog.info(TAG, "Identity doesn't allow VVM");
                                }
                            } while (id.next());
                        }
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.debug(TAG, "Failed to complete token refresh: "+e.getLocalizedMessage());
        } finally {
            // The identity cursor is closed even when the token update fails partway.
            id.close();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SecureLog.info(TAG, "FCM onMessageReceived");
        try {

            // Check if message contains a data payload.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                SecureLog.infoStrict(TAG, "Message data payload: " + remoteMessage.getData());
                SecureLog.infoStrict(TAG, "Message data whole payload: " + remoteMessage.toString());
                String bodyvalue = remoteMessage.getData().get("message");
                String typevalue = remoteMessage.getData().get("type");

                if (!TextUtils.isEmpty(bodyvalue)) {
                    handleMessage(bodyvalue, typevalue);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onMessageReceived exception: " + e.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        SecureLog.infoStrict(TAG, "Refreshed token: " + token);
        refreshToken(token);
    }
}
