/*
 * Sends a new sort order for broadcast call extension numbers to the server in the background.
 * start packs the user id, password, device number and sort string into an Intent for
 * BackProcessorService and registers this handler once. runAction reads them back, and
 * sortInBackground runs the web request on the app thread pool. The server's return code and
 * description are then posted as a KeyValue on EventBus.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contacts.events.KeyValue;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;
import org.greenrobot.eventbus.EventBus;

public class SortBcCallExtNumberTask extends BaseServiceAction {
    private static final String ACTION_SORT_BC_CALL_EXT_NUMBER = "com.sydera.myids.service.action.sortbroadcastcallextnumber";
    private static final String TAG = "AddBcCallExtNumber";

    @Override
    public void runAction(Bundle extras) {
        // These extra keys must match the ones written in start. sortInBackground takes the
        // password before the device number, the reverse of the parameter order in start.
        String userId = extras.getString("com.sydera.myids.service.extra.USERID");
        sortInBackground(userId,
                extras.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                extras.getString("device"), extras.getString("sort_device_number"));
    }

    /**
     * Set the action to sort broadcast call ext numbers
     */
    public static void start(String userid,  String deviceNumber, String password, String sortDeviceNumbers) {
        SecureLog.debug(TAG, " Start Action ACTION_SORT_BC_CALL_EXT_NUMBER");
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_SORT_BC_CALL_EXT_NUMBER);
        intent.putExtra("com.sydera.myids.service.extra.USERID", userid);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", password);
        intent.putExtra("device", deviceNumber);
        intent.putExtra("sort_device_number", sortDeviceNumbers);
        if (!BackProcessorService.hasHandler(ACTION_SORT_BC_CALL_EXT_NUMBER))
            BackProcessorService.registerHandler(ACTION_SORT_BC_CALL_EXT_NUMBER, new SortBcCallExtNumberTask());
        BackProcessorService.enqueueAction(context, intent);
    }




    /**
     * The device number and sort string are named differently here than in the extras: the device
     * number becomes device_number in the request bundle, and the sort string is passed
     * separately.
     */
    private void sortInBackground(final String userId, final String password, final String deviceNumber, final String sortOrder) {
        Runnable r = new Runnable() {
            public void run() {
                SecureLog.info(TAG, "Sort order list: " + sortOrder);
                Bundle data = new Bundle();
                data.putString("identity", userId);
                data.putString("sip_password", password);
                data.putString("device_number", deviceNumber);
                WebRequestAPI request = new WebRequestAPI();
                Bundle ret = request.sortBroadcastCallExtensionNumbers(data,sortOrder);
                // Only the response keys return[1] and desc[1] are read. Subscribers receive the
                // return value as key and the description as value.
                SecureLog.info(TAG, "Response ret :" + ret.getString("return[1]") + " desc " + ret.getString("desc[1]"));
                KeyValue result = new KeyValue();
                result.key = ret.getString("return[1]");
                result.value = ret.getString("desc[1]");
                SecureLog.debug(TAG, "result.ret= " + result.key);
                EventBus.getDefault().post(result);
            }
        };
        MyIDsApplication.getThreadPool().execute(r);
    }


}
