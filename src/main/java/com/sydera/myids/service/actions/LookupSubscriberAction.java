/*
 * Looks up the E911 subscriber record for a user and posts the server's answer as an Account2
 * event. start packs the user id, SIP password and device into extras, registers a handler if
 * needed and enqueues the intent. runAction reads them back and lookupSubscriber sends the request
 * on the application's thread pool; there is no connectivity check on this path. The request body
 * is a short XML query built from a random request id and a SIP URI made from the user id.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.NetAddressUtils;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.UrlRegistry;

import org.greenrobot.eventbus.EventBus;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;

import app.log.SecureLog;
import app.contacts.events.Account2;
import app.contact.GlobalSettings;

public class LookupSubscriberAction extends BaseServiceAction {
    private static final String ACTION = "com.sydera.myids.service.action.lookupsubscriber";
    /**
     * The tag is the runtime simple class name, so log lines are labelled LookupSubscriberAction.
     */
    private final String tag = getClass().getSimpleName();

    private void lookupSubscriber(final String userId, final String sipPassword, final String device) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("userid", userId);
                params.putString("sip_password", sipPassword);
                GlobalSettings preferences = MyIDsApplication.getMainConfig().getGlobalSettings();
                // In data-only mode the stored SIP username is sent as the device number instead
                // of the device passed in.
                if (preferences.isDataOnly()) {
                    params.putString("device_number", preferences.getSipUsername());
                } else {
                    params.putString("device_number", device);
                }
                UrlRegistry.getInstance().buildUrl("LOOKUP_E911_SUBSCRIBER", params);
                // nextInt(6) returns 0 to 5, so the request id falls between 5 and 10.
                int rqstId = new SecureRandom().nextInt(6) + 5;
                NetAddressUtils.resolveHost(preferences.getDefaultIp(), false);
                String subId = userId + "@sip.example";


                String userInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<QrySubscrRqst xmlns=\"http://lis.telecomsys.com/prov\">\n" +
                        "<RqstId>" + rqstId + "</RqstId>\n" +
                        "<SubscriberID>sip:" + subId + "</SubscriberID>\n" +
                        "</QrySubscrRqst>";
                SecureLog.verbose(tag, "LookupSubscriberE911 Payload--->>> = " + userInfo);
                // The XML goes into the same parameter bundle as user_info, next to the
                // credentials.
                params.putString("user_info", userInfo);


                Bundle response = new WebRequestAPI().lookupE911Subscriber(params);
                SecureLog.info(tag, "Response ret :" + response.getString("return[1]") + " desc " + response.getString("desc[1]"));
                Account2 result = new Account2();
                result.id = response.getString("return[1]");
                // Account2 fields are reused here: id carries the return code and host carries the
                // description.
                result.host = response.getString("desc[1]");

                // The realm holds a fixed label that names this lookup.
                result.realm = "LookupE911Subscriber";
                SecureLog.debug(tag, "result.ret= " + result.id);
                EventBus.getDefault().post(result);
            }
        };

        ExecutorService service = MyIDsApplication.getThreadPool();
        service.execute(task);
    }

    public static void start(String userid, String sipPassword, String device) {
        SecureLog.debug("LookupE911Scbscriber", " response.ret :" + "startAction ");
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.USERID", userid);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        // This extra uses the plain key "device", which runAction must read with the same key.
        intent.putExtra("device", device);

        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new LookupSubscriberAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        String userId = extras.getString("com.sydera.myids.service.extra.USERID");
        String sipPassword = extras.getString("com.sydera.myids.service.extra.SIPPASSWORD");
        String device = extras.getString("device");
        lookupSubscriber(userId, sipPassword, device);
    }
}
