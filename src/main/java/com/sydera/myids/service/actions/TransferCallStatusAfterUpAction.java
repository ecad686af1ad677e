/*
 * Runs the same transferCallStatus request with the AMI host and target number, but posts the
 * status as the second field of a NameBundle. Subscribers therefore receive it as a different
 * event type from TransferCallStatusAction's NamedPhone. startTransferCallStatusAfterUp queues an
 * Intent with the host, target and an extra value on BackProcessorService. When connected,
 * runAction reads the three extras back and the request runs on the application thread pool.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import app.contacts.events.NameBundle;

import org.greenrobot.eventbus.EventBus;

public class TransferCallStatusAfterUpAction extends BaseServiceAction {
    private static final String ACTION = "com.sydera.myids.service.action.transferCallStatusAfterUp";

    private void transferCallStatusAfterUpInBackground(final String amiHost,
                                                       final String transferToNumber, final String extraAfterUp) {
        class TransferCallStatusAfterUpTask implements Runnable {
            @Override
            public void run() {
                Bundle map = new Bundle();
                map.putString("ami_host", amiHost);
                map.putString("transfer_to", transferToNumber);

                Bundle result = BackProcessorService.getRequestHelper().transferCallStatus(map);

                NameBundle nc = new NameBundle();
                // A null status becomes "" before the event is posted.
                nc.second = result.getString("status[1]") != null ? result
                        .getString("status[1]") : "";
                EventBus.getDefault().post(nc);
            }
        }
        ;

        TransferCallStatusAfterUpTask runnable = new TransferCallStatusAfterUpTask();
        MyIDsApplication.getThreadPool().execute(runnable);
    }

    public static void startTransferCallStatusAfterUp(final String amiHost,
                                                      final String transferToNumber, final String extraAfterUp) {
        final Context context = MyIDsApplication.getContext();
        final Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.AMI_HOST", amiHost);
        // These extra keys are literal strings, and two of them end in a space; runAction reads
        // them with the identical strings, space included.
        intent.putExtra("com.sydera.myids.service.extra.TRANSFER_TO_NUMBER ", transferToNumber);
        intent.putExtra("com.sydera.myids.service.extra.EXTRA_AFTER_UP ", extraAfterUp);
        intent.setAction(ACTION);
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new TransferCallStatusAfterUpAction());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        // Without a connection, nothing is requested or posted.
        if (BaseServiceAction.isConnected()) {
            final String amiHost = extras.getString("com.sydera.myids.service.extra.AMI_HOST");
            final String transferToNumber = extras.getString("com.sydera.myids.service.extra.TRANSFER_TO_NUMBER ");
            final String extraAfterUp = extras.getString("com.sydera.myids.service.extra.EXTRA_AFTER_UP ");
            transferCallStatusAfterUpInBackground(amiHost, transferToNumber, extraAfterUp);
        }
    }
}
