/*
 * Checks the status of a call transfer through the service's request helper and posts the status
 * string on EventBus. startTransferCallStatus queues an Intent on BackProcessorService with the
 * AMI host and target number and registers one handler the first time. When connected, runAction
 * reads the two extras through the same constants and runs the request on the application thread
 * pool. The result is wrapped in a NamedPhone.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import app.contacts.events.NamedPhone;

import org.greenrobot.eventbus.EventBus;

public class TransferCallStatusAction extends BaseServiceAction {
    private static final String EXTRA_AMI_HOST = "com.sydera.myids.service.extra.AMI_HOST";
    /**
     * The key string ends with a space; the put in startTransferCallStatus and the get in
     * runAction both use this constant, so they always match.
     */
    private static final String EXTRA_TRANSFER_TO_NUMBER = "com.sydera.myids.service.extra.TRANSFER_TO_NUMBER ";
    private static final String ACTION = "com.sydera.myids.service.action.transferCallStatus";

    private void transferCallStatusInBackground(final String amiHost,
                                                final String transferToNumber) {
        class TransferCallStatusTask implements Runnable {
            @Override
            public void run() {
                Bundle map = new Bundle();
                map.putString("ami_host", amiHost);
                map.putString("transfer_to", transferToNumber);

                // Uses the request helper held by BackProcessorService rather than a new
                // WebRequestAPI.
                Bundle result = BackProcessorService.getRequestHelper().transferCallStatus(map);

                NamedPhone nc = new NamedPhone();
                // A missing status becomes "", so subscribers receive an empty string rather than
                // null.
                nc.phone = result.getString("status[1]") != null ? result
                        .getString("status[1]") : "";
                EventBus.getDefault().post(nc);

            }
        }
        ;

        TransferCallStatusTask runnable = new TransferCallStatusTask();
        MyIDsApplication.getThreadPool().execute(runnable);
    }

    public static void startTransferCallStatus(String amiHost,
                                               String transferToNumber) {
        final Context context = MyIDsApplication.getContext();
        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra(EXTRA_AMI_HOST, amiHost);
        intent.putExtra(EXTRA_TRANSFER_TO_NUMBER, transferToNumber);
        intent.setAction(ACTION);
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new TransferCallStatusAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        // When there is no connection, the request is skipped and no event is posted for this
        // call.
        if (BaseServiceAction.isConnected()) {
            final String amiHost = extras.getString(EXTRA_AMI_HOST);
            final String transferToNumber = extras.getString(EXTRA_TRANSFER_TO_NUMBER);
            transferCallStatusInBackground(amiHost, transferToNumber);
        }
    }
}
