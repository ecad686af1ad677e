/*
 * Asks the server, through the service's request helper, to transfer a call to another number, and
 * posts the reply as a Credentials2 event. start() puts the three numbers into an Intent,
 * registers a handler if needed and enqueues the Intent on BackProcessorService. runAction reads
 * the numbers back by the same keys and, only while isConnected() is true, sends the request from
 * the thread pool and then logs the transfer through CallUtil.
 */
package com.sydera.myids.service.actions;

import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.util.CallUtil;

import app.contacts.events.Credentials2;

import org.greenrobot.eventbus.EventBus;

public class HardTransferAction extends BaseServiceAction {
    private static final String ACTION = "com.sydera.myids.service.action.hardTransfer";
    private static final String TAG = "CallTransferHardService";

    public static void start(String fromNumber, String toNumber, String transferToNumber) {
        android.content.Context context = MyIDsApplication.getContext();

        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.FROM_NUMBER", fromNumber);
        intent.putExtra("com.sydera.myids.service.extra.TO_NUMBER", toNumber);
        // The key ends with a space; runAction reads it with the same key
        intent.putExtra("com.sydera.myids.service.extra.TRANSFER_TO_NUMBER ", transferToNumber);
        intent.setAction(ACTION);

        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new HardTransferAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    /**
     * The request runs on the application thread pool, and "blind" is always sent as "1".
     */
    private void transferCall(final String transferer, final String connectedWith, final String transferTo) {
        Runnable transferRequest = new Runnable() {

            @Override
            public void run() {
                Bundle request = new Bundle();
                request.putString("transferer",transferer);
                request.putString("connected_with",connectedWith);
                request.putString("transfer_to",transferTo);
                request.putString("blind","1");

                Bundle response = BackProcessorService.getRequestHelper().softHardTransfer(request);

                // Credentials2 carries the reply: username holds the return code and password the
                // description.
                Credentials2 credentials = new Credentials2();
                credentials.username = response.getString("return[1]");
                credentials.password = response.getString("desc[1]");
                EventBus.getDefault().post(credentials);

                // Logged after the event is posted, whatever return code the server gave.
                CallUtil.logTransferCall(transferTo);
            }
        };
        MyIDsApplication.getThreadPool().execute(transferRequest);
    }



    @Override
    public void runAction(Bundle data) {
        // When not connected, the request is dropped and no event is posted.
        if (BaseServiceAction.isConnected()) {
            transferCall(data.getString("com.sydera.myids.service.extra.FROM_NUMBER"),
                    data.getString("com.sydera.myids.service.extra.TO_NUMBER"),
                    data.getString("com.sydera.myids.service.extra.TRANSFER_TO_NUMBER "));
        }
    }
}
