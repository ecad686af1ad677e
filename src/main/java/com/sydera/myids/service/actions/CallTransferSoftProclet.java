/*
 * Queues a soft (not blind) call transfer on the background processor service and, once the
 * service hands the request back, sends it to the server on the shared thread pool. start packs
 * the three numbers into an intent, registers a handler instance for the action the first time,
 * and enqueues the intent. runAction reads the numbers back and calls sendTransfer. sendTransfer
 * builds the request, turns the reply into a PhoneContact event and logs the transfer.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.util.CallUtil;

import app.contacts.events.PhoneContact;

import org.greenrobot.eventbus.EventBus;

public class CallTransferSoftProclet extends BaseServiceAction {
    private static final String tag = "CallTransferSoftService";

    /**
     * Ties the enqueued intent to the handler registered in start, so the intent and the
     * registration must use the same value.
     */
    private final static String action = "com.sydera.myids.service.action.softTransfer";

    public CallTransferSoftProclet() {
    }

    public static void start(String transferer, String connected_with, String transfer_to ) {
        Context ctx = MyIDsApplication.getContext();

        Intent intent = new Intent(ctx, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.FROM_NUMBER", transferer);
        intent.putExtra("com.sydera.myids.service.extra.TO_NUMBER", connected_with);
        // This extra key ends with a space, and runAction reads it with the identical string. The
        // two must change together, or the transfer target comes back null.
        intent.putExtra("com.sydera.myids.service.extra.TRANSFER_TO_NUMBER ", transfer_to);
        intent.setAction(action);

        if (!BackProcessorService.hasHandler(action)) {
            BackProcessorService.registerHandler(action, new CallTransferSoftProclet());
        }
        BackProcessorService.enqueueAction(ctx, intent);
    }

    @Override
    public void runAction(final Bundle bundle) {

        // When isConnected is false, the request is dropped without notice: nothing is posted and
        // no transfer is logged.
        if(isConnected()) {
            final String fromNumber = bundle.getString("com.sydera.myids.service.extra.FROM_NUMBER");
            final String toNumber = bundle.getString("com.sydera.myids.service.extra.TO_NUMBER");
            final String transferToNumber = bundle.getString("com.sydera.myids.service.extra.TRANSFER_TO_NUMBER ");
            // The transfer request runs on the thread pool.
            sendTransfer(fromNumber, toNumber, transferToNumber);
        }

    }

    private void sendTransfer(String farNum, String nearNum, String transferto) {
        class TransferTask implements Runnable {

            @Override
            public void run() {
                Bundle valueBundle = new Bundle();
                valueBundle.putString("transferer", farNum);
                valueBundle.putString("connected_with", nearNum);
                valueBundle.putString("transfer_to", transferto);
                // The value "0" marks this as a non-blind transfer, because the same helper call
                // serves both soft and hard transfers.
                valueBundle.putString("blind", "0");

                Bundle resultBundle = BackProcessorService.getRequestHelper().softHardTransfer(valueBundle);

                PhoneContact transferpayload = new PhoneContact();

                // Each reply field falls back to an empty string, so subscribers never receive
                // null. The return code goes into firstName, the description into lastName, the
                // host into number and the channel into label.
                transferpayload.firstName =  resultBundle.getString("return[1]") !=null ? resultBundle.getString("return[1]") : "";
                transferpayload.lastName =   resultBundle.getString("desc[1]") !=null ? resultBundle.getString("desc[1]") : "";
                transferpayload.number =  resultBundle.getString("ami_host[1]")!=null ? resultBundle.getString("ami_host[1]") :"";
                transferpayload.label = resultBundle.getString("channel[1]") !=null ? resultBundle.getString("channel[1]") :"";

                EventBus.getDefault().post(transferpayload);
                // The transfer is logged after the event is posted, whatever return code the
                // server sent.
                CallUtil.logTransferCall (transferto);
            }
        }

        TransferTask task = new TransferTask();
        MyIDsApplication.getThreadPool().execute(task);
    }
}
