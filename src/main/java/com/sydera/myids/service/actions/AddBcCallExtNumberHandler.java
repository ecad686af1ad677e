/*
 * Queues and performs an ADK request that adds a number for broadcast calling to an identity.
 * start packs the identity, SIP password, device number and the number to add into an Intent,
 * registers a handler for the action if none exists yet, and enqueues it with
 * BackProcessorService. runAction receives those extras as a Bundle and proceeds only when the
 * current identity exists and allows broadcast calling. The request then runs on the application
 * thread pool, and the return code and description are posted on the EventBus inside an
 * AddressEntry.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contacts.events.AddressEntry;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.UrlRegistry;
import org.greenrobot.eventbus.EventBus;

/**
 * Sends the add broadcast call external number request to ADK
 *
 */
public class AddBcCallExtNumberHandler extends BaseServiceAction {

    private static final String LOG_TAG = "AddBcCallExtNumber";
    /**
     * Shared key for the Intent action and the handler registry, so the enqueued Intent is
     * dispatched to this class.
     */
    private static final String ACTION_ADD_BC_CALL_EXT_NUMBER = "com.sydera.myids.service.action.addbroadcastcallextnumber";

    /**
     * Add broad cast call extension number
     *
     */
    private void addBroadcastCallExtNumber(final String identity,final String sipPassword,final String deviceNumber,
                                           final String addDeviceNumberString){
        // Runs the network call off the caller's thread, so the method returns at once and the
        // outcome arrives only as an EventBus post.
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Bundle reqBundle = new Bundle();
                reqBundle.putString("identity", identity);
                reqBundle.putString("sip_password", sipPassword);
                reqBundle.putString("device_number", deviceNumber);
                reqBundle.putString("add_device_number", addDeviceNumberString);

                UrlRegistry.getInstance().buildUrl("ADD_BC_CALLING_EXT_NUMBER", reqBundle);

                Bundle resData = new WebRequestAPI().addBroadcastCallingExtensionNumber(reqBundle);

                // Values are read under "return[1]" and "desc[1]"; a missing key reads as null,
                // which is then logged and posted as is.
                String retValueString = resData.getString("return[1]");
                String descString = resData.getString("desc[1]");
                SecureLog.info(LOG_TAG, "Response ret :" + retValueString + " desc " + descString);

                // AddressEntry is used as a carrier: street holds the return code, city the
                // description and zip the requested number, so subscribers can match a reply to
                // the number they added.
                AddressEntry result = new AddressEntry();
                result.street = resData.getString("return[1]");
                result.city = resData.getString("desc[1]");
                result.zip = addDeviceNumberString;
                SecureLog.debug(LOG_TAG,"result.ret= " + result.street);
                EventBus.getDefault().post(result);
            }
        });
    }

    /**
     * Starts activity for the BroadCast Call External NUmber Update
     *
     */
    public static void start(String identity, String deviceNumber, String sipPassword, String deviceNumberString) {
        SecureLog.debug(LOG_TAG, " Start Action ACTION_ADD_BC_CALL_EXT_NUMBER");


        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_ADD_BC_CALL_EXT_NUMBER);
        intent.putExtra("com.sydera.myids.service.extra.USERID", identity);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        intent.putExtra("device", deviceNumber);
        intent.putExtra("add_device_number", deviceNumberString);
        // Registration happens on the first start call only; later calls reuse the same handler
        // instance.
        if(!BackProcessorService.hasHandler(ACTION_ADD_BC_CALL_EXT_NUMBER)) {
            BackProcessorService.registerHandler(ACTION_ADD_BC_CALL_EXT_NUMBER, new AddBcCallExtNumberHandler());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle params) {
        // Both checks run when the action executes, not when it was queued. If the identity is
        // missing or broadcast calling is off, the request is dropped and no event is posted.
        if(MyIDsApplication.getCurrentIdentity() != null && MyIDsApplication.getCurrentIdentity().getAllowBroadcastCalling()) {
            SecureLog.info(LOG_TAG, "Call Handling enabled - calling AddBroadCastCallExtNumber ADK");
            addBroadcastCallExtNumber(params.getString("com.sydera.myids.service.extra.USERID"),
                    params.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                    params.getString("device"), params.getString("add_device_number"));
        } else {
            SecureLog.info(LOG_TAG, "Call Handling Disabled - Not calling AddBroadCastCallExtNumber ADK");
        }
    }

}
