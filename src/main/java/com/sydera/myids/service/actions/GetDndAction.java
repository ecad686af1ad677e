/*
 * Fetches an identity's do-not-disturb state from the web API on the thread pool and mirrors it
 * into the stored identity, then posts the raw response as a ContactExport event. start normalises
 * the device number and enqueues the action, and runAction hands the extras to fetchDndState. When
 * DND is on and the identity has a forwarding number, SetCallForwardingAction is started with an
 * empty number. The local forward fields are cleared whenever DND is on. For any matched identity
 * the DND flag is saved and ForwardingNumberService is started.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.ContactExport;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;
import org.greenrobot.eventbus.EventBus;

public class GetDndAction extends
        BaseServiceAction {

    private static final String TAG = "GetDNDForCalls";

    private static final String ACTION_START_GET_DND =
            "com.sydera.myids.service.action.startGetDoNotDisturb";

    public static void start(Context ctx, String deviceNum, String password,
                             String identityNum) {
        Intent intent = new Intent(ctx, BackProcessorService.class);
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

        intent.setAction(ACTION_START_GET_DND);

        // The device number is reduced to digits only when the app is not fully configured or has
        // no user email, and the account is not data-only; otherwise it is passed on as given.
        if (!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() || TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) {
            if (!settings.isDataOnly()) {
                deviceNum = PhoneUtil.digitsOnly(deviceNum);
            }
        }

        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNum);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", password);
        intent.putExtra("com.sydera.myids.service.extra.IDENTITY", identityNum);

        if (!BackProcessorService.hasHandler(ACTION_START_GET_DND))
            BackProcessorService
                    .registerHandler(ACTION_START_GET_DND, new GetDndAction());

        BackProcessorService.enqueueAction(ctx, intent);
    }


    @Override
    public void runAction(Bundle options) {

        String deviceNum = options.getString("com.sydera.myids.service.extra.DEVICE_NUM");
        String sipPassword = options.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
        String identity = options.getString("com.sydera.myids.service.extra.IDENTITY");

        fetchDndState(deviceNum, sipPassword, identity);
    }

    private void fetchDndState(final String deviceNumber, final String sipPassword, final String identity) {
        class DndStateTask implements Runnable {
            @Override
            public void run() {
                Bundle bundle = new Bundle();

                ContactExport result = null;

                bundle.putString("device_number", deviceNumber);
                bundle.putString("sip_password", sipPassword);
                bundle.putString("identity", identity);
                Bundle response = new WebRequestAPI().getDoNotDisturb(bundle);

                SecureLog.info(TAG, " Response Status for GetDND: " + "Response return: " + response.getString("return[1]") + "Response description: " + response.getString("desc[1]") + "DND state value: " + response.getString("value[1]"));

                // ContactExport fields are reused to carry the response: name holds the DND value,
                // email the return code, phone the description and notes the identity number.
                result = new ContactExport();
                result.name = response.getString("value[1]");
                result.email = response.getString("return[1]");
                result.phone = response.getString("desc[1]");
                result.notes = identity;
                // starred marks a failed request: a return code that does not parse as an int
                // takes the default -1, and any negative code also sets starred.
                long callForwardCheckInteger = TypeUtils.parseIntOrDefault(result.email, -1);
                if (callForwardCheckInteger < 0) {
                    result.starred = true;
                }

                // Without a DND value no local state changes, but the result is still posted
                // below.
                if (result.name != null) {

                    Identity identityNumber = new Identity();
                    // Looks up the identity by its number; if no row matches, nothing is saved and
                    // ForwardingNumberService is not started.
                    if (identityNumber.searchSorted("number=?", new String[]{identity}, null)) {
                        SecureLog.info(TAG, "Get DND state is: " + TypeUtils.parseBoolean(result.name));

                        if (TypeUtils.parseBoolean(result.name)) {
                            // The server-side forward is cleared only when forwarding is on and a
                            // non-empty number is stored; the local forward flag and number are
                            // cleared whenever DND is on.
                            if (identityNumber.getCallForward() && identityNumber.getForwardedNumber() != null && !identityNumber.getForwardedNumber().isEmpty()) {
                                SecureLog.info(TAG, "There is a CallForwarding Number set it as empty number" );
                                //Proceed with set the ForwardingNumber to the service as empty;
                                SetCallForwardingAction.start(MyIDsApplication.getContext(), MyIDsApplication.getSettingsStore().getDeviceNumber(), sipPassword, identity, "");
                            } else {
                                SecureLog.info(TAG, "There is No CallForwarding Number, don't set any number");
                            }
                            identityNumber.setCallForward(false);
                            identityNumber.setForwardedNumber(null);
                        } else
                            SecureLog.info(TAG, "Do not disturb state is false");

                        identityNumber.close();

                        identityNumber.setDoNotDisturb(TypeUtils.parseBoolean(result.name));
                        identityNumber.updateById(identityNumber.getRowId());

                        // Started after the save for every matched identity, whether DND is on or
                        // off.
                        ForwardingNumberService.start(MyIDsApplication.getContext(), MyIDsApplication.getSettingsStore().getDeviceNumber(), sipPassword, identity);
                    }
                    identityNumber.close();
                }
                EventBus.getDefault().post(result);
            }

        }
        DndStateTask task = new DndStateTask();
        // Runs off the calling thread, so runAction returns before the request is made.
        MyIDsApplication.getThreadPool().execute(task);
    }

}
