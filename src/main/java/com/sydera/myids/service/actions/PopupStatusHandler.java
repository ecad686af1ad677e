/*
 * Sends a popup acknowledgement message to the ADK for the current identity and posts the return
 * code. start collects the identity number, the SIP password from the global settings and the
 * device number stripped to digits, and queues them in an Intent. runAction unpacks the same four
 * keys, and sendPopupStatus performs the request on the application thread pool. Listeners receive
 * the reply only as a TokenHolder event.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contacts.events.TokenHolder;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;
import org.greenrobot.eventbus.EventBus;

/**
 * Handles Popup status operation.
 */
public class PopupStatusHandler extends BaseServiceAction {
    
    private static final String LOG_TAG = "MsgPopupAcknowledgement";
    private static final String ACTION_SET_POPUP_STATUS = "com.sydera.myids.service.action.setpopupstatus";

    public static void start(String message) {
        SecureLog.debug(LOG_TAG, " Start Action ");


        Context context = MyIDsApplication.getContext();

        // start needs a current identity: getCurrentIdentity() is dereferenced without a null
        // check, so calling start with none throws before anything is queued.
        String uuid = MyIDsApplication.getCurrentIdentity().getNumber();

        String sipPassword = MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword();

        String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();

        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_SET_POPUP_STATUS);
        intent.putExtra("identity", uuid);
        intent.putExtra("sip_password", sipPassword);
        // Only digits are kept from the stored device number, so a number written with spaces or
        // dashes is sent as the bare run of digits.
        intent.putExtra("device_number", PhoneUtil.digitsOnly(deviceNumber));
        intent.putExtra("message", message);
        if(!BackProcessorService.hasHandler(ACTION_SET_POPUP_STATUS)) {
            BackProcessorService.registerHandler(ACTION_SET_POPUP_STATUS, new PopupStatusHandler());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle params) {
        String identity = params.getString("identity");
        String sipPassword = params.getString("sip_password");
        String deviceNumber = params.getString("device_number");
        String message = params.getString("message");
        // The Intent extras and the request Bundle use the same key names, so the values are only
        // copied across.
        sendPopupStatus(identity, sipPassword, deviceNumber, message);
    }

    public void sendPopupStatus(final String identity, final String sipPassword, final String phoneNumber,
                                final String message) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {

                Bundle reqBundle = new Bundle();
                reqBundle.putString("identity", identity);
                reqBundle.putString("sip_password", sipPassword);
                reqBundle.putString("device_number", phoneNumber);
                reqBundle.putString("message", message);

                // Blocks the pool thread for the duration of the request; missing response keys
                // read as null.
                Bundle result = BackProcessorService.getRequestHelper().popupAck(reqBundle);

                String retValueString = result.getString("return[1]");
                // The description is only logged; subscribers see just the return code.
                String descString = result.getString("desc[1]");
                SecureLog.infoStrict(LOG_TAG, "popup Status Response ret :" + retValueString +
                        " desc "+descString);

                TokenHolder response = new TokenHolder();
                response.token = result.getString("return[1]");
                EventBus.getDefault().post(response);
            }
        });
    }

}
