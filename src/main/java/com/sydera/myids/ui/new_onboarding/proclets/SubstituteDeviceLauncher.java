/*
 * Sends a substitute-device request carrying a device number, SIP password, mobile number and
 * one-time PIN, and posts a SubstituteDeviceResult over EventBus. start queues an intent on
 * BackProcessorService, registering a SubstituteDeviceLauncher for the action on first use.
 * runAction reads the extras back and, when connected, calls substituteDevice. substituteDevice
 * adds the current identity number and capability fields from GlobalSettings to the request, then
 * runs it on the application thread pool.
 */
package com.sydera.myids.ui.new_onboarding.proclets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.BaseServiceAction;
import com.sydera.myids.util.DeviceUtil;

import org.greenrobot.eventbus.EventBus;

import app.log.SecureLog;
import app.contact.GlobalSettings;

public class SubstituteDeviceLauncher extends BaseServiceAction {

    private static final String SERVICE_NAME = "SubstituteDeviceService";
    private static final String SERVICE_ACTION = "com.sydera.myids.ui.new_onboarding.adk.proclets." + SERVICE_NAME;

    /**
     * Builds the substitute-device request from the arguments and current settings, then posts the
     * outcome. Any exception is logged, and a result carrying its message is posted.
     */
    private void substituteDevice(final String app, final String sipPassword, final String phone, final String pin) {
        Runnable substituteDeviceRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SubstituteDeviceResult result = new SubstituteDeviceResult();

                    GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

                    Bundle data = new Bundle();

                    data.putString("device_number", app);
                    data.putString("sip_password", sipPassword);
                    data.putString("otp", pin);
                    data.putString("mobile", phone);
                    // Requires a current identity. If there is none, the exception is caught below
                    // and posted as a failed result.
                    data.putString("identity", MyIDsApplication.getCurrentIdentity().getNumber());
                    // Capabilities are sent as text. For example, secure SIP on gives transport
                    // "tls" and off gives "udp"; data-only chooses "data-channel" over
                    // "data-channel-with-fallback".
                    data.putString("sms_capable", settings.isSmsCapable() ? "true" : "false");
                    data.putString("transport", settings.isSecureSip() ? "tls" : "udp");
                    data.putString("data_channel", settings.isDataOnly() ? "data-channel" : "data-channel-with-fallback");
                    data.putString("device_type", "android");
                    // The app version and group are fixed values sent with every request.
                    data.putString("app_version", "2.31.01");
                    data.putString("app_name", DeviceUtil.getAppName());
                    data.putString("group", "100");

                    Bundle bundle;
                    bundle = BackProcessorService.getRequestHelper().substituteDevice(data);

                    String returnValue = bundle.getString("return[1]");
                    String exception = bundle.getString("exception[1]");

                    result.returnCode = returnValue;
                    // description is copied whatever the return code, so a failed reply can carry
                    // both a description and an exception message.
                    result.description = bundle.getString("desc[1]");
                    if (!TextUtils.equals(returnValue, "0")) {
                        result.exceptionMessage = exception;
                    }
                    EventBus.getDefault().post(result);
                }catch (Exception e){
                    SecureLog.error(SERVICE_NAME , e.getMessage());
                    // This result leaves returnCode and description null, and carries only the
                    // exception message.
                    SubstituteDeviceResult failure = new SubstituteDeviceResult();
                    failure.exceptionMessage = e.getMessage();
                    EventBus.getDefault().post(failure);
                }
            }
        };
        MyIDsApplication.getThreadPool().execute(substituteDeviceRunnable);
    }

    /**
     * Only queues the request; the outcome arrives later as a SubstituteDeviceResult event.
     */
    public static void start(String app, String sipPassword, String phone, String pin) {
        Context context = MyIDsApplication.getContext();
        Intent serviceIntent = new Intent(context, BackProcessorService.class);
        serviceIntent.setAction(SERVICE_ACTION);
        serviceIntent.putExtra("com.sydera.myids.service.extra.APP", app);
        serviceIntent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        serviceIntent.putExtra("com.sydera.myids.service.extra.PHONE", phone);
        serviceIntent.putExtra("com.sydera.myids.service.extra.PIN", pin);
        if (!BackProcessorService.hasHandler(SERVICE_ACTION))
            BackProcessorService.registerHandler(SERVICE_ACTION, new SubstituteDeviceLauncher());
        BackProcessorService.enqueueAction(context, serviceIntent);
    }

    @Override
    public void runAction(Bundle extras) {
        // When not connected, no request is made and no result is posted.
        if (BaseServiceAction.isConnected()) {
            String app = "";
            String sipPassword = "";
            String pin = "";
            String phone = "";
            // The empty-string defaults hold only for a null extras bundle; a missing key in a
            // non-null bundle yields null.
            if (extras != null) {
                app = extras.getString("com.sydera.myids.service.extra.APP");
                sipPassword = extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
                pin = extras.getString("com.sydera.myids.service.extra.PIN");
                phone = extras.getString("com.sydera.myids.service.extra.PHONE");
            }

            // phone is passed before pin, matching the parameter order of substituteDevice rather
            // than the order the extras were read.
            substituteDevice(app, sipPassword, phone, pin);
        }
    }
}
