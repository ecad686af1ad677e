/*
 * Fetches the current cycle's voice, message and data usage for an identity and broadcasts it as a
 * ContactRecord2 event. start enqueues the identity and SIP password on the background processor
 * service, registering a handler once. runAction unpacks them, and fetchCycleUsage makes the web
 * request on the thread pool, adding the stored device number. Exactly one event is posted per
 * request, on success or failure, and it carries the requested identity back so listeners can
 * match the reply.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;

import app.contacts.events.ContactRecord2;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

public class GetCycleUsageProclet extends BaseServiceAction {
    private final static String tag = "GetCycleUsageProclet";

    private final static String action = "com.sydera.myids.service.action.getCycleUsage";

    public GetCycleUsageProclet() {
    }

    /**
     * identity may be empty; the request is then sent with only the device number and password.
     */
    public static void start(String identity, String sipPassword) {
        Context ctx = MyIDsApplication.getContext();

        Intent intent = new Intent(ctx, BackProcessorService.class);
        intent.setAction(action);
        intent.putExtra("com.sydera.myids.service.extra.ID", identity);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);

        if (!BackProcessorService.hasHandler(action)) {
            BackProcessorService.registerHandler(action, new GetCycleUsageProclet());
        }

        BackProcessorService.enqueueAction(ctx, intent);
    }

    @Override
    public void runAction(final Bundle bundle) {
        if (bundle == null) {
            return;
        }

        String identity = bundle.getString("com.sydera.myids.service.extra.ID");
        String sipPassword = bundle.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
        fetchCycleUsage(identity, sipPassword);
    }

    private void fetchCycleUsage(final String identity, final String sipPassword) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The device number comes from the settings store at run time, not from the
                // intent, so it reflects the value stored when the task runs.
                String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();

                Bundle newBundle = new Bundle();

                newBundle.putString("device_number", deviceNumber);
                newBundle.putString("sip_password", sipPassword);

                // An empty or null identity is left out of the request rather than sent as an
                // empty value. The event still carries it back unchanged.
                if (!TextUtils.isEmpty(identity)) {
                    newBundle.putString("identity", identity);
                }

                WebRequestAPI requestController = new WebRequestAPI();

                Bundle resultBundle = requestController.getCycleUsage(newBundle);

                SecureLog.info(tag, "Response ret :" + resultBundle.getString("return[1]")
                    + " desc " + resultBundle.getString("desc[1]"));

                // All six counters start at zero. A failed request, or a successful one that omits
                // a field, therefore still posts a record with defined values.
                ContactRecord2 contactRecord = new ContactRecord2();
                contactRecord.resultCode = TypeUtils.parseInt(resultBundle.getString("return[1]"));
                contactRecord.description = resultBundle.getString("desc[1]");
                contactRecord.identity = identity;
                contactRecord.voiceMinutes = 0;
                contactRecord.voiceLimit = 0;
                contactRecord.messages = 0;
                contactRecord.messageLimit = 0;
                contactRecord.data = 0;
                contactRecord.dataLimit = 0;

                // Counters are read only when the server returns code 0. For example, a reply with
                // return[1] "0" and voice-minutes[1] "120" but no voice-limit[1] posts
                // voiceMinutes 120 and voiceLimit 0.
                if (contactRecord.resultCode == 0) {
                    if (resultBundle.containsKey("voice-minutes[1]")) {
                        contactRecord.voiceMinutes = TypeUtils.parseLong(resultBundle.getString("voice-minutes[1]"));
                    }

                    if (resultBundle.containsKey("voice-limit[1]")) {
                        contactRecord.voiceLimit = TypeUtils.parseLong(resultBundle.getString("voice-limit[1]"));
                    }

                    if (resultBundle.containsKey("messages[1]")) {
                        contactRecord.messages = TypeUtils.parseLong(resultBundle.getString("messages[1]"));
                    }

                    if (resultBundle.containsKey("message-limit[1]")) {
                        contactRecord.messageLimit = TypeUtils.parseLong(resultBundle.getString("message-limit[1]"));
                    }

                    if (resultBundle.containsKey("data[1]")) {
                        contactRecord.data = TypeUtils.parseLong(resultBundle.getString("data[1]"));
                    }

                    if (resultBundle.containsKey("data-limit[1]")) {
                        contactRecord.dataLimit = TypeUtils.parseLong(resultBundle.getString("data-limit[1]"));
                    }
                }

                // Posted on every path, including non-zero result codes, so listeners must check
                // resultCode before trusting the counters.
                EventBus.getDefault().post(contactRecord);
            }
        });
    }
}
