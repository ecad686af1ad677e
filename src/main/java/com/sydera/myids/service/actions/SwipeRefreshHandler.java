package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contacts.events.RetryFlag;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import org.greenrobot.eventbus.EventBus;

/*
* Swipe refresh action. To pass swipe refresh status with intent bundle
*/
public class SwipeRefreshHandler extends BaseServiceAction {

    /**
     * Must be the same string in start() and in the handler registration, since the service routes
     * intents by it.
     */
    private static final String ACTION_SWIPE_REFRESH_NOTIFY = "com.sydera.myids.service.action.swipeRefreshNotify";

    private void postRefreshEvent(final boolean completed) {
        // Posting goes through the shared pool, so subscribers are not called on the service's own
        // thread.
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override public void run() {
                RetryFlag flag = new RetryFlag();
                flag.retry = completed;
                EventBus.getDefault().post(flag);
            }
        });
    }

    /**
     * To set swipe refresh active or not
     * @param context context used to start the background service
     * @param completed false - swipe refresh is active, true - Not active
     */
    public static void start(Context context, boolean completed) {
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.COMPLETED", completed);
        intent.setAction(ACTION_SWIPE_REFRESH_NOTIFY);
        if(!BackProcessorService.hasHandler(ACTION_SWIPE_REFRESH_NOTIFY)) {
            BackProcessorService.registerHandler(ACTION_SWIPE_REFRESH_NOTIFY, new SwipeRefreshHandler());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle params) {
        // A missing extra defaults to true, meaning swipe refresh is not active.
        postRefreshEvent(params.getBoolean("com.sydera.myids.service.extra.COMPLETED", true));
    }
}
