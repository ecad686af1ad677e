/*
 * Reports the user's GDPR suspended state to the server, with a UTC timestamp, and posts the
 * outcome on EventBus. startGdprStatusService gathers the current identity, SIP password and
 * device number when it is called. It decides whether to reduce the device number to digits and
 * queues an intent. runAction reads the same five extras back, and sendGdprStatus makes the
 * request on the thread pool. The response is carried in a ProfileInfo: name holds the return
 * code, email the description, verified the suspended flag that was sent, and active marks a code
 * below zero.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.setting.E911Activity;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;
import app.log.SecureLog;
import app.contact.GlobalSettings;
import app.contacts.events.ProfileInfo;
import org.greenrobot.eventbus.EventBus;

public class GdprStatusProclet extends BaseServiceAction {

    private final static String logTag = "GdprStatusService";
    private final static String ACTION_GDPR_STATUS = "com.sydera.myids.service.action.setgdprstatus";

    /**
     * Sends the Gdpr suspended state
     *
     * @param gdprSuspended the suspended state to send.
     */
    public static void startGdprStatusService(String gdprSuspended) {
        SecureLog.debug(logTag, " Start Action ACTION_GDPR_STATUS_SERVICE");

        final Context context = MyIDsApplication.getContext();
        String identity = MyIDsApplication.getCurrentIdentity().getNumber();
        String sipPassword = MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword();
        String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
        // The timestamp is taken when the action is queued, not when the request is actually sent.
        String gdprSuspendedTimestamp = E911Activity.currentUtcTimestamp();
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_GDPR_STATUS);

        intent.putExtra("identity", identity);
        intent.putExtra("sip_password", sipPassword);
        // Since && binds tighter than ||, this reads (configured and email set) or data-only. In
        // those cases the device number is sent as stored. Otherwise it is reduced to digits, for
        // example for a client that is unconfigured and not data-only.
        if (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail()) || settings.isDataOnly()) {
            intent.putExtra("device_number", deviceNumber);
        } else {
            intent.putExtra("device_number", PhoneUtil.digitsOnly(deviceNumber));
        }
        intent.putExtra("gdpr_suspended", gdprSuspended);
        intent.putExtra("gdpr_suspended_timestamp", gdprSuspendedTimestamp);

        // The handler is registered only on first use. Later calls just queue another intent for
        // the existing handler.
        if (!BackProcessorService.hasHandler(ACTION_GDPR_STATUS)) {
            BackProcessorService.registerHandler(ACTION_GDPR_STATUS, new GdprStatusProclet());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle intent) {
        String identity = intent.getString("identity");
        String sipPassword = intent.getString("sip_password");
        String deviceNumber = intent.getString("device_number");
        String gdprSuspended = intent.getString("gdpr_suspended");
        String gdprSuspendedTimestamp = intent.getString("gdpr_suspended_timestamp");

        // The extra keys read here must match those written in startGdprStatusService; a
        // mismatched key would arrive as null.
        sendGdprStatus(identity, sipPassword, deviceNumber, gdprSuspended, gdprSuspendedTimestamp);
    }

    /**
     * @param identity               - the identity number
     * @param sipPassword            - the password
     * @param deviceNumber           - the phone number
     * @param gdprSuspended          - the suspended state to send
     * @param gdprSuspendedTimestamp - the time of the state change
     */

    public void sendGdprStatus(final String identity, final String sipPassword,
                            final String deviceNumber,
                            final String gdprSuspended,
                            final String gdprSuspendedTimestamp) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                data.putString("identity", identity);
                data.putString("sip_password", sipPassword);
                data.putString("device_number", deviceNumber);
                data.putString("gdpr_suspended", gdprSuspended);
                data.putString("gdpr_suspended_timestamp", gdprSuspendedTimestamp);

                // This is a blocking call to the request helper, which is why it runs inside the
                // pool task.
                Bundle bundle = BackProcessorService.getRequestHelper().gdprStatusUpdate(data);

                SecureLog.info(logTag, "GDPR Status Response ret :" + bundle.getString("return[1]")
                        + " desc " + bundle.getString("desc[1]"));

                // This debug line is logged after the response has arrived, so it does not show
                // when the request started.
                SecureLog.debug(logTag, "Calling adk for setting GDPR suspended state to: " + gdprSuspended);

                ProfileInfo result = new ProfileInfo();
                result.name = bundle.getString("return[1]");
                result.email = bundle.getString("desc[1]");
                // verified reflects the state that was requested, not anything the server
                // returned.
                result.verified = TypeUtils.parseBoolean(gdprSuspended);
                // active is set only when the return code parses below zero or falls back to the
                // -1 default. For example, "-3" sets it, while "0" leaves it at its default.
                if (TypeUtils.parseIntOrDefault(result.name, -1) < 0) {
                    result.active = true;
                }
                EventBus.getDefault().post(result);

            }
        });
    }
}
