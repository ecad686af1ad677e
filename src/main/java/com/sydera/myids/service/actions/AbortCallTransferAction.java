/*
 * Queues a request to abort an in-progress call transfer, then sends it on a worker thread and
 * posts the server's status. start packs the three values into intent extras, registers a handler
 * for the action if none exists, and hands the intent to BackProcessorService. The service later
 * calls runAction, which reads the extras back and passes them to abortCallTransfer. That method
 * builds the request and runs it as a task on the application's thread pool.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;

import app.contacts.events.NameParts;

/**
 * Asks the server to abort an in-progress call transfer and posts the returned status as a
 * NameParts event (its last name).
 */
public class AbortCallTransferAction extends BaseServiceAction {
    /**
     * This string is both the intent action and the key in the service's handler registry, so
     * start and the registered handler meet only through it.
     */
    private static final String ACTION = "com.sydera.myids.service.action.abortCallTransfer";

    private void abortCallTransfer(final String transferer, final String amiServer, final String channel) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("call_action", "abort");
                params.putString("transferer", transferer);
                params.putString("ami_server", amiServer);
                params.putString("channel", channel);
                // The request is made inside the task, so it runs on a pool thread rather than on
                // the thread that called runAction.
                Bundle response = BackProcessorService.getRequestHelper().abortCallTransfer(params);

                NameParts result = new NameParts();
                // A missing status key becomes an empty string rather than null, so subscribers
                // never see a null last name.
                result.last = response.getString("status[1]")==null?"":response.getString("status[1]");

                EventBus.getDefault().post(result);
            }
        };

        ExecutorService service = MyIDsApplication.getThreadPool();
        service.execute(task);
    }

    public static void start(String fromNumber, String amiHost, String channel) {
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.FROM_NUMBER", fromNumber);
        intent.putExtra("com.sydera.myids.service.extra.AMI_HOST", amiHost);
        intent.putExtra("com.sydera.myids.service.extra.CHANNEL_VALUE", channel);
        intent.setAction(ACTION);

        // A handler is registered only when none exists for this action, so repeated starts reuse
        // the instance registered first.
        if (!BackProcessorService.hasHandler(ACTION)) {
            BackProcessorService.registerHandler(ACTION, new AbortCallTransferAction());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras) {
        // When offline, no request is sent and no NameParts is posted.
        if (BaseServiceAction.isConnected()) {
            String fromNumber = extras.getString("com.sydera.myids.service.extra.FROM_NUMBER");
            String amiHost = extras.getString("com.sydera.myids.service.extra.AMI_HOST");
            String channel = extras.getString("com.sydera.myids.service.extra.CHANNEL_VALUE");
            abortCallTransfer(fromNumber, amiHost, channel);
        }
    }
}
