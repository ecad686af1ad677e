/*
 * Activates visual voicemail for a device with the web API and records the outcome in the
 * voicemail Utils state. startRegisterVvm picks the device type from the GCM setting and returns
 * early when GCM is on but no token is stored. Otherwise it queues an Intent on
 * BackProcessorService with the device type, the fixed "activate" command, the numbers, an
 * optional token and the SIP password. When connected, runAction passes these extras to
 * registerVvmInBackground. Its task sends the request on the application thread pool and sets the
 * active flag, port and app state from the reply.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.webclientlibrary.UrlRegistry;
import app.contact.GlobalSettings;
import app.log.SecureLog;

public class RegisterVvmAction extends BaseServiceAction {

    private static final String TAG = "RegisterVVMAction";
    private static final String ACTION = "com.sydera.myids.service.action.registerVvm";

    /**
     * The parameter order is type, command, device number, virtual number, token, password, and
     * runAction passes them in that order.
     */
    private void registerVvmInBackground(final String deviceType, final String command, final String deviceNumber, final String virtualNumber, final String token, final String sipPassword) {
        class RegisterVvmTask implements Runnable {
            @Override
            public void run() {
                Bundle map = new Bundle();
                map.putString("device_number", deviceNumber);
                map.putString("sip_password", sipPassword);
                map.putString("cmd", command);
                map.putString("device_type", deviceType);
                map.putString("virtual_number", virtualNumber);
                // The token is sent only when present, which matches the start method adding it
                // only for the GCM type.
                if (!TextUtils.isEmpty(token)) {
                    map.putString("myid_token", token);
                }
                map.putString("app_name", DeviceUtil.getAppName());
                // True only for "androidmyIDs", the type chosen when GCM is off; this flag alone
                // decides whether a port is read and applied.
                final boolean vvmPswdExists = deviceType.equals("androidmyIDs");
                final String port;
                UrlRegistry.getInstance().buildUrl("REGISTER_VVM", map);

                Bundle bundle = new WebRequestAPI().registerVvm(map);
                final String ret = bundle.getString("return[1]");
                final String desc = bundle.getString("desc[1]");
                // the port is only reported for the non-GCM device type
                if (vvmPswdExists) {
                    port = bundle.getString("port[1]");
                } else {
                    port = "";
                }

                SecureLog.debug(TAG, "registerVvm result is: " + ret + ", desc: " + desc);

                // Code "0" counts as success: the pending-voicemail setting is cleared, voicemail
                // is marked active and the state becomes "ACTIVATED". A null or other code marks
                // voicemail inactive and leaves the port and state unchanged.
                if (TextUtils.equals(ret, "0")) {
                    MyIDsApplication.getMainConfig().getSettings().saveXCafePendingVm(false);
                    Utils.getInstance().setVvmActive(true);
                    if (vvmPswdExists && !TextUtils.isEmpty(port)) {
                        // A non-numeric port such as "5a" makes parseInt throw before setAppState
                        // runs, which ends the task with voicemail already marked active.
                        Utils.getInstance().setVvmActivePort(Integer.parseInt(port));
                    }
                    Utils.getInstance().setAppState("ACTIVATED");
                } else {
                    Utils.getInstance().setVvmActive(false);
                }
            }
        }

        ;
        RegisterVvmTask runnable = new RegisterVvmTask();
        MyIDsApplication.getThreadPool().execute(runnable);
    }

    /**
     * Returns without queueing anything when GCM is enabled and the stored token is null or empty.
     * For the non-GCM type the token stays empty, so no TOKEN extra is added and the task leaves
     * out myid_token.
     */
    public static void startRegisterVvm(Context context, String deviceNumber, String sipPassword, String virtualNumber) {
        String token = "";

        GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
        boolean isGcmEnabled = settings.isEnableGcm();
        SecureLog.infoStrict(TAG, "BPS.startActionRegisterVvm.gcm enabled: " + isGcmEnabled);
        final String deviceType;
        if (isGcmEnabled) {
            token = settings.getMyidToken();
            if (TextUtils.isEmpty(token)) {
                SecureLog.warn(TAG, "Empty or null token, cannot register VVM");
                return;
            }
            deviceType = "androidmyIDsGcm";
        } else {
            deviceType = "androidmyIDs";
        }

        SecureLog.debug(TAG, "BP.startActionRegisterVvm");
        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_TYPE", deviceType);
        intent.putExtra("com.sydera.myids.service.extra.COMMAND", "activate");
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNumber);
        intent.putExtra("com.sydera.myids.service.extra.VIRTUAL_NUMBER", virtualNumber);
        if (!TextUtils.isEmpty(token)) {
            intent.putExtra("com.sydera.myids.service.extra.TOKEN", token);
        }
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new RegisterVvmAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {

        // Without a connection, runAction does nothing more with the request.
        if (BaseServiceAction.isConnected()) {
            final String deviceType = extras.getString("com.sydera.myids.service.extra.DEVICE_TYPE");
            final String command = extras.getString("com.sydera.myids.service.extra.COMMAND");
            final String deviceNumber = extras.getString("com.sydera.myids.service.extra.DEVICE_NUM");
            final String virtualNumber = extras.getString("com.sydera.myids.service.extra.VIRTUAL_NUMBER");
            final String myidToken = extras.getString("com.sydera.myids.service.extra.TOKEN");
            final String sipPassword = extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
            SecureLog.infoStrict(TAG, "BP.onHandleIntent, action: registerVvm: " + deviceNumber);
            registerVvmInBackground(deviceType, command, deviceNumber, virtualNumber, myidToken, sipPassword);
        }
    }
}
