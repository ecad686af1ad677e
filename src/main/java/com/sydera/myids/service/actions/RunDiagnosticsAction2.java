/*
 * Asks the web API to create a diagnostic call between two numbers for a user, and posts the reply
 * on the default EventBus as a TitledText event. start() packs the user id, password, numbers and
 * app into an Intent, registers a handler for the action if none exists yet, and enqueues the
 * Intent with BackProcessorService. runAction reads the same extra keys back and starts the
 * request on the application thread pool.
 */
package com.sydera.myids.service.actions;

import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;

import app.contacts.events.TitledText;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

public class RunDiagnosticsAction2 extends BaseServiceAction {
    private static final String ACTION = "com.sydera.myids.service.action.RunDiagnosticsCreateCalls";
    private static final String TAG = "RunDiaCreatCalls";


    private void runDiagnosticsCalls(final String userId, final String sipPassword, final String from, final String to, final String app) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The device number is read from the settings store on the worker thread when the
                // request is sent; the caller does not supply it.
                String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
                Bundle request = new Bundle();
                request.putString("userid", userId);
                request.putString("sip_password", sipPassword);
                request.putString("from", from);
                request.putString("to", to);
                request.putString("device_number", deviceNumber);

                Bundle response = new WebRequestAPI().runDiagnosticsCreateCall(request);
                SecureLog.info(TAG, "Response ret :" + response.getString("return[1]") + " desc " +
                        response.getString("desc[1]"));

                // title holds the return code and subtitle the description. The event is posted
                // whatever the code, so subscribers must check title.
                TitledText result = new TitledText();
                result.title = response.getString("return[1]");
                result.subtitle = response.getString("desc[1]");
                EventBus.getDefault().post(result);
            }
        });
    }

    public static void start(String userId,
                             String sipPassword,
                             String fromNumber,
                             String toNumber,
                             String app) {
        android.content.Context context = MyIDsApplication.getContext();

        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.USERID", userId);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        intent.putExtra("com.sydera.myids.service.extra.FROMNUMBER", fromNumber);
        intent.putExtra("com.sydera.myids.service.extra.TONUMBER", toNumber);
        intent.putExtra("com.sydera.myids.service.extra.APP", app);

        // Registered only when absent, so repeated start calls share the first handler instance.
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new RunDiagnosticsAction2());
        }
        BackProcessorService.enqueueAction(context, intent);

    }

    @Override
    public void runAction(Bundle data) {
        // A null bundle is ignored. Missing keys reach runDiagnosticsCalls as null strings, which
        // are then put into the request as they are.
        if(data !=null) {
            runDiagnosticsCalls(data.getString("com.sydera.myids.service.extra.USERID"),
                    data.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                    data.getString("com.sydera.myids.service.extra.FROMNUMBER"),
                    data.getString("com.sydera.myids.service.extra.TONUMBER"),
                    data.getString("com.sydera.myids.service.extra.APP"));
        }
    }
}
