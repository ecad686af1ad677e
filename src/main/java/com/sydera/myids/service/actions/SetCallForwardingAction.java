/*
 * Sets or clears server-side call forwarding for an identity and copies a successful result into
 * the locally stored identity. start reduces the numbers to digits, registers a handler if needed
 * and enqueues the intent. runAction reads the extras back and setCallForwarding sends the request
 * on the application's thread pool. The result is posted as a ForwardResult with the return code,
 * description, identity and whether forwarding is now on. A negative or non-numeric return code
 * marks the result as failed and leaves local data untouched.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;

import app.log.SecureLog;
import app.contacts.events.ForwardResult;
import app.contact.GlobalSettings;
import app.contact.Identity;

public class SetCallForwardingAction extends BaseServiceAction {

    private static final String TAG = "SettingSLSCallForwardingNumber";
    private static final String ACTION = "com.sydera.myids.service.action.startSetSlsForward";

    private void setCallForwarding(final String deviceNum, final String sipPassword, final String identity, final String number) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("device_number", deviceNum);
                params.putString("sip_password", sipPassword);
                params.putString("identity", identity);
                params.putString("number", number);
                Bundle response = new WebRequestAPI().setSlsForwarding(params);

                SecureLog.info(TAG, "ADK response for Set CallForwarding  return: " + response.getString("return[1]") + " description: " +
                        response.getString("desc[1]"));
                ForwardResult result = new ForwardResult();
                result.returnCode = response.getString("return[1]");
                result.description = response.getString("desc[1]");
                result.forwarded = true;
                result.identity = identity;
                // A code that cannot be parsed, or is missing, becomes -1 and so counts as
                // failure. For example, "0" parses to 0 and succeeds, while "abc" gives -1 and
                // fails.
                int rc = TypeUtils.parseIntOrDefault(result.returnCode, -1);
                if (rc < 0) {
                    // On the failure path the event is posted with forwarded still set to true.
                    result.failed = true;
                    EventBus.getDefault().post(result);
                } else {
                    Identity cachedIdentity = new Identity();
                    String[] args = {identity};
                    // an empty number clears the forwarding
                    if (number.isEmpty()) {
                        // Clearing the forwarding is reported with forwarded set to false.
                        result.forwarded = false;
                        // The identity row is found by its number column; if no row matches, only
                        // the event is posted.
                        if (cachedIdentity.searchSorted("number=?", args, null)) {
                            cachedIdentity.close();
                            cachedIdentity.setCallForward(false);
                            // The stored forwarded number is set to null when forwarding is
                            // cleared.
                            cachedIdentity.setForwardedNumber(null);
                            cachedIdentity.updateById(cachedIdentity.getRowId());
                        }
                    } else {
                        if (cachedIdentity.searchSorted("number=?", args, null)) {
                            cachedIdentity.close();
                            cachedIdentity.setCallForward(true);
                            cachedIdentity.setForwardedNumber(number);
                            cachedIdentity.updateById(cachedIdentity.getRowId());
                        }
                    }
                    // The event is posted after the local row has been updated.
                    EventBus.getDefault().post(result);
                    cachedIdentity.close();
                }
            }
        };

        ExecutorService service = MyIDsApplication.getThreadPool();
        service.execute(task);
    }

    public static void start(Context context, String deviceNum, String sipPassword, String identity, String number) {
        Intent intent = new Intent(context, BackProcessorService.class);
        GlobalSettings preferences = MyIDsApplication.getMainConfig().getGlobalSettings();
        intent.setAction(ACTION);//com.sydera.myids.service.action.startSetSlsForward

        // The device number is reduced to digits only when the app is unconfigured or has no user
        // email, and only outside data-only mode; otherwise it is passed on unchanged.
        if ((!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured()
                || TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail()))
                && !preferences.isDataOnly()) {
            deviceNum = PhoneUtil.digitsOnly(deviceNum);
        }
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNum);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        intent.putExtra("com.sydera.myids.service.extra.IDENTITY", identity);
        // The forward number is always passed through digitsOnly before it is queued.
        intent.putExtra("com.sydera.myids.service.extra.NUMBER", PhoneUtil.digitsOnly(number));
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new SetCallForwardingAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        String deviceNum = extras.getString("com.sydera.myids.service.extra.DEVICE_NUM");
        String password = extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
        String identity = extras.getString("com.sydera.myids.service.extra.IDENTITY");
        String number = extras.getString("com.sydera.myids.service.extra.NUMBER");
        setCallForwarding(deviceNum, password, identity, number);
    }
}
