package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import app.contacts.events.Counter;

import org.greenrobot.eventbus.EventBus;

public class ProfileIconService extends BaseServiceAction
{

    private static final String ACTION_SET_PROFILE_ICON = "com.sydera.myids.service.action.startSetProfileIcon";


    /**
     * The event is posted from a thread-pool thread, not the caller's thread, so subscribers
     * receive it on that pool thread.
     */
    private void postIconEvent(final int value)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                /**
                 * use EventBus to post a counter event from the thread pool.
                 */
                Counter ec = new Counter();
                ec.count = value;
                EventBus.getDefault().post(ec);

            }
        };
        MyIDsApplication.getThreadPool().execute(r);

    }

    /**
     * Start a profile icon service background worker.
     *
     * @param context The application context
     * @param value   The value to post
     */
    public static void start(Context context, int value)
    {

        // service action is Handler for this message
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_SET_PROFILE_ICON);
        intent.putExtra("com.sydera.myids.service.extra.VALUE", value);
        // Only the first call registers a handler for this action; later calls reuse that same
        // instance.
        if (!BackProcessorService.hasHandler(ACTION_SET_PROFILE_ICON)) {
            BackProcessorService.registerHandler(ACTION_SET_PROFILE_ICON, new ProfileIconService());
        }
        BackProcessorService.enqueueAction(context, intent);

    }

    /**
     * Handle action in the provided background thread with the provided parameters.
     *
     * @param rndSeed Message parameters
     */
    @Override
    public void runAction(Bundle rndSeed)
    {

        // A missing extra reads as 0, so an event with count 0 is still posted.
        postIconEvent(rndSeed.getInt("com.sydera.myids.service.extra.VALUE", 0));
    }
}
