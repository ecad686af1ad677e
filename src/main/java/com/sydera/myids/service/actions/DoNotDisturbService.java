/*
 * Turns do-not-disturb on or off for an identity through a web request. startSetDoNotDisturb
 * prepares the device number, puts the arguments into intent extras and enqueues them on
 * BackProcessorService under a handler registered on first use; runAction unpacks them.
 * setDoNotDisturb then runs the request on the application thread pool. The server's "return[1]"
 * and "desc[1]" values decide whether the identity's stored DND flag takes the requested value or
 * is reset to false, and a CallSettings event carrying the outcome is posted on EventBus.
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

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.CallSettings;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;

public class DoNotDisturbService extends BaseServiceAction {

    private static final String ACTION_SET_DO_NOT_DISTURB = "com.sydera.myids.service.action.startSetDoNotDisturb";

    private static final String TAG = "SettingADKForCallsDND";


    /**
     * Hands the work to the thread pool, so this returns before the request finishes; callers
     * learn the result only from the CallSettings event.
     */
    private void setDoNotDisturb(String number, String password, String uuid, String payLoad1, long idId) {
        Runnable doNotDisturbTask = new Runnable() {
            @Override
            public void run() {

                Bundle bundle = new Bundle();

                bundle.putString("device_number", number);
                bundle.putString("sip_password", password);
                bundle.putString("identity", uuid);
                bundle.putString("value", payLoad1);
                // The response bundle replaces the request bundle, so the reads below use the
                // response's indexed keys.
                bundle = new WebRequestAPI().setDoNotDisturb(bundle);
                SecureLog.info(TAG, " Response return: " + bundle.getString("return[1]") + " desc: " + bundle.getString("desc[1]"));

                CallSettings callSettings = new CallSettings();

                callSettings.user = bundle.getString("return[1]");
                callSettings.token = bundle.getString("desc[1]");
                callSettings.autoDial = true;
                callSettings.region = uuid;

                // A return value that is missing or not an integer parses to -1 and sets secure to
                // true, as does any negative code; "0" parses to 0 and leaves secure false.
                int return_code = TypeUtils.parseIntOrDefault(callSettings.user, -1);
                if (return_code < 0) {
                    callSettings.secure = true;
                }

                Identity myIDsIdentity = new Identity();

                try {
                    myIDsIdentity.loadById(idId);
                    // Boolean.parseBoolean yields true only for "true" in any letter case; null or
                    // any other text gives false.
                    boolean value = Boolean.parseBoolean(payLoad1);

                    SecureLog.info(TAG, "Identity ID: " + idId);

                    // Only a return value of exactly "0" counts as success; any other answer,
                    // including a positive code, stores false as the DND state.
                    if (!TextUtils.isEmpty(callSettings.user) && callSettings.user.equals("0")) {
                        SecureLog.info(TAG, "Set DND is: " + value);
                        myIDsIdentity.setDoNotDisturb(value);
                        myIDsIdentity.updateById(myIDsIdentity.getRowId());
                        SecureLog.info(TAG, "DND state is updated in Database successfully");

                    } else {
                        SecureLog.info(TAG, "DND response is failed");
                        myIDsIdentity.setDoNotDisturb(false);
                        myIDsIdentity.updateById(myIDsIdentity.getRowId());
                    }

                    // Notify listeners of the result
                    EventBus.getDefault().post(callSettings);
                } catch (Exception e) {
                    SecureLog.error(TAG, "SettingADKForCallsDND" + "Exception occurs while setting DND state " + e.getMessage());
                } finally {
                    // Closed on every path, including when loadById throws.
                    myIDsIdentity.close();
                }
            }
        };

        MyIDsApplication.getThreadPool().execute(doNotDisturbTask);
    }


    /**
     * Runs on the caller's thread; only the web request and database update happen later, in the
     * background.
     */
    public static void startSetDoNotDisturb(Context context, String number, String password, String uuid, String payLoad1, long idId) {

        Intent intent = new Intent(context, BackProcessorService.class);

        GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();

        intent.setAction(ACTION_SET_DO_NOT_DISTURB);

        // Keep the number as given only in these configurations, else strip it to digits
        if ((!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() || TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) && !gs.isDataOnly()) {
            // Digits-only conversion happens when initial setup is not configured or no user email
            // is stored, and never on data-only clients.
            number = PhoneUtil.digitsOnly(number);
        }

        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", number);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", password);
        intent.putExtra("com.sydera.myids.service.extra.IDENTITY", uuid);
        intent.putExtra("com.sydera.myids.service.extra.VALUE", payLoad1);
        intent.putExtra("com.sydera.myids.service.extra.USER_ID", idId);

        if (!BackProcessorService.hasHandler(ACTION_SET_DO_NOT_DISTURB)) {
            BackProcessorService.registerHandler(ACTION_SET_DO_NOT_DISTURB, new DoNotDisturbService());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        // Keys must match those written in startSetDoNotDisturb; a missing identity id becomes 0.
        setDoNotDisturb(extras.getString("com.sydera.myids.service.extra.DEVICE_NUM"), extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD"), extras.getString("com.sydera.myids.service.extra.IDENTITY"), extras.getString("com.sydera.myids.service.extra.VALUE"), extras.getLong("com.sydera.myids.service.extra.USER_ID", 0L));
    }
}
