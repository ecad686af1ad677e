/*
 * Sends a one-time-code request by email or SMS for an org, a device number and a SIP password,
 * and posts a SendEmailSmsResult over EventBus. start queues an intent on BackProcessorService and
 * registers a SendEmailSmsLauncher for the action on first use. runAction reads the extras back
 * and, when connected, calls sendEmailOrSms. That method makes the request on the application
 * thread pool, so the caller's thread never blocks.
 */
package com.sydera.myids.ui.new_onboarding.proclets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.BaseServiceAction;

import org.greenrobot.eventbus.EventBus;

import app.contact.GlobalSettings;

public class SendEmailSmsLauncher extends BaseServiceAction {

    private static final String SERVICE_NAME = "SendEmailSmsService";
    private static final String SERVICE_ACTION = "com.sydera.myids.ui.new_onboarding.adk.proclets." + SERVICE_NAME;

    /**
     * Posts a SendEmailSmsResult for every response. On failure the exception text is recorded
     * in the posted result.
     */
    private void sendEmailOrSms(final String orgId, final String userName, final String password, final String recipient) {
        Runnable sendEmailSmsRunnable = new Runnable() {
            @Override
            public void run() {
                SendEmailSmsResult result = new SendEmailSmsResult();

                GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

                Bundle data = new Bundle();
                data.putString("device_number", userName);
                data.putString("sip_password", password);
                data.putString("orgid", orgId);
                data.putString("recipient", recipient);
                // The type is fixed, and app_sms_hash comes from the current settings.
                data.putString("type", "MYID-OTP");
                data.putString("app_sms_hash", settings.getSmsHash());
                Bundle bundle = BackProcessorService.getRequestHelper().sendEmailSmsService(data);

                String returnValue = bundle.getString("return[1]");
                String exception = bundle.getString("exception[1]");

                // returnCode always holds the raw code. description is filled only on "0" and
                // exceptionMessage only otherwise, so a subscriber should check returnCode first.
                result.returnCode = returnValue;
                if (TextUtils.equals(returnValue, "0")) {
                    result.description = bundle.getString("desc[1]");
                    EventBus.getDefault().post(result);
                } else {
                    result.exceptionMessage = exception;
                    EventBus.getDefault().post(result);
                }
            }
        };
        MyIDsApplication.getThreadPool().execute(sendEmailSmsRunnable);
    }

    /**
     * The handler is registered before the intent is queued, so it exists for SERVICE_ACTION when
     * the action is dispatched.
     */
    public static void start(String org, String userName, String password, String recipient) {
        Context context = MyIDsApplication.getContext();
        Intent serviceIntent = new Intent(context, BackProcessorService.class);
        serviceIntent.setAction(SERVICE_ACTION);
        serviceIntent.putExtra("com.sydera.myids.service.extra.ORG", org);
        serviceIntent.putExtra("com.sydera.myids.service.extra.USERNAME", userName);
        serviceIntent.putExtra("com.sydera.myids.service.extra.PASSWORD", password);
        serviceIntent.putExtra("com.sydera.myids.service.extra.RECIPIENT", recipient);
        if (!BackProcessorService.hasHandler(SERVICE_ACTION))
            BackProcessorService.registerHandler(SERVICE_ACTION, new SendEmailSmsLauncher());
        BackProcessorService.enqueueAction(context, serviceIntent);
    }

    @Override
    public void runAction(Bundle extras) {
        // When not connected, nothing is sent and no result is posted.
        if (BaseServiceAction.isConnected()) {
            String org = "";
            String userName = "";
            String password = "";
            String recipient = "";
            // The empty-string defaults hold only for a null extras bundle; a missing key in a
            // non-null bundle yields null instead.
            if (extras != null) {
                org = extras.getString("com.sydera.myids.service.extra.ORG");
                userName = extras.getString("com.sydera.myids.service.extra.USERNAME");
                password = extras.getString("com.sydera.myids.service.extra.PASSWORD");
                recipient = extras.getString("com.sydera.myids.service.extra.RECIPIENT");
            }
            sendEmailOrSms(org, userName, password, recipient);
        }
    }
}
