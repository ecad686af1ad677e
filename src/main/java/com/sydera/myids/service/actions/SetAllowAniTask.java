/*
 * Sends the allow-ANI setting for an identity to the web API in the background and reports the
 * outcome on the EventBus. enqueueSetAllowAni registers the handler on first use and queues the
 * value, identity and SIP password in an intent. runAction reads them back and passes them to
 * sendAllowAni. sendAllowAni runs on the app thread pool and posts the response as a CallInfo2.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contacts.events.CallInfo2;
import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;

import org.greenrobot.eventbus.EventBus;

public class SetAllowAniTask extends BaseServiceAction{
    private static final String TAG = "SetAllowAni";
    private static final String ACTION_SET_ALLOW_ANI  = "com.sydera.myids.service.action.setAllowAni";

    /**
     * Adds the stored device number to the given identity, password and value, and sends the value
     * as the string "true" or "false".
     */
    private void sendAllowAni(final boolean value, final String identity, final String sipPassword) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
                Bundle params = new Bundle();
                params.putString("device_number", deviceNumber);
                params.putString("sip_password", sipPassword);
                params.putString("identity", identity);
                params.putString("value", value ? "true" : "false");
                Bundle response = new WebRequestAPI().setAllowAni(params);
                SecureLog mLogger = null;
                (mLogger).info(TAG, "Response ret :" + response.getString("return[1]") + " desc " + response.getString("desc[1]"));
                // CallInfo2 fields carry the result: duration gets the parsed return code, status
                // gets the description text, and connected gets the value that was requested.
                CallInfo2 callInfo = new CallInfo2();
                callInfo.duration = TypeUtils.parseInt(response.getString("return[1]"));
                callInfo.status = response.getString("desc[1]");
                callInfo.connected = value;
                EventBus.getDefault().post(callInfo);
            }
        });
    }

    public static void enqueueSetAllowAni(Boolean value, String identity, String sipPassword){
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_SET_ALLOW_ANI);
        intent.putExtra("com.sydera.myids.service.extra.ID", identity);
        // The boxed Boolean may be null, and runAction's getBoolean reads a null or missing value
        // as false.
        intent.putExtra("com.sydera.myids.service.extra.VALUE", value);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        if(!BackProcessorService.hasHandler(ACTION_SET_ALLOW_ANI)) {
            BackProcessorService.registerHandler(ACTION_SET_ALLOW_ANI, new SetAllowAniTask());
        }
        BackProcessorService.enqueueAction(context, intent);
    }
    @Override
    public void runAction(Bundle bundle) {
        // A null bundle queues no request and posts no event.
        if(bundle!=null){
            sendAllowAni(bundle.getBoolean("com.sydera.myids.service.extra.VALUE"), bundle.getString("com.sydera.myids.service.extra.ID"), bundle.getString("com.sydera.myids.service.extra.SIP_PASSWORD"));
        }
    }
}
