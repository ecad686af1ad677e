/*
 * Sends the broadcast call extension "parallel" value for a user's device to the web API and posts
 * the reply as a PhoneNumbers event. start() packs the values into an Intent, registers a handler
 * for the action if none exists yet, and enqueues the Intent with BackProcessorService. runAction
 * reads them back by key and runs the request on the application thread pool.
 */
package com.sydera.myids.service.actions;

import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;

import app.contacts.events.PhoneNumbers;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

public class UpdateBroadcastCallExtAction extends BaseServiceAction {
    private static final String TAG = "UpdateBcCallExt";
    private static final String ACTION = "com.sydera.myids.service.action.addbroadcastcallextension";

    /**
     * Runs on the thread pool, so runAction returns before the server replies. userid is sent as
     * "identity".
     */
    private void updateExtension(final String userid, final String sipPassword, final String deviceNumber, final String parallel) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Bundle request = new Bundle();
                request.putString("identity", userid);
                request.putString("sip_password", sipPassword);
                request.putString("device_number", deviceNumber);
                request.putString("parallel", parallel);
                Bundle response = new WebRequestAPI().updateBroadcastCallExtension(request);
                SecureLog.info(TAG, "Response ret :" + response.getString("return[1]") + " desc " +
                        response.getString("desc[1]"));

                // home holds the return code and work the description. mobile echoes the requested
                // parallel value, so a subscriber can tell which setting the reply answers.
                PhoneNumbers result = new PhoneNumbers();
                result.home = response.getString("return[1]");
                result.work = response.getString("desc[1]");
                result.mobile = parallel;

                SecureLog.debug(TAG, "result.ret= " + result.home);
                EventBus.getDefault().post(result);
            }
        });
    }

    /**
     * start takes device before sipPassword, while updateExtension takes them the other way round.
     * The values are matched by extra key, not by position, so the order does not matter.
     */
    public static void start(final String userId, final String device, final String sipPassword, final String parallel) {
        SecureLog.debug(TAG," Start Action ACTION_ADD_BROADCAST_CALL_EXTENSION");
        android.content.Context context = MyIDsApplication.getContext();

        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.USERID", userId);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        intent.putExtra("device", device);
        intent.putExtra("parallel", parallel);

        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new UpdateBroadcastCallExtAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle data) {
        // "device" and "parallel" are plain keys without the package prefix, and must match the
        // ones start writes.
        updateExtension(data.getString("com.sydera.myids.service.extra.USERID"),
                data.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                data.getString("device"),
                data.getString("parallel"));
    }
}
