/*
 * Queues a guest sync on BackProcessorService. When the service runs it, a new CallRecord is
 * created on the thread pool and resolveNumber is called on it. The intent carries no extras, and
 * runAction ignores its bundle. A handler is registered only if none exists yet for the action.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import app.contact.CallRecord;

public class SyncGuestsProclet extends BaseServiceAction
{

    private final static String ACTION_SYNC_GUESTS      = "com.sydera.myids.service.action.syncGuests";

    public static void startSyncGuests() {

        final Context context = MyIDsApplication.getContext();
        Intent intent = new Intent( context, BackProcessorService.class );
        intent.setAction( ACTION_SYNC_GUESTS );

        if ( !BackProcessorService.hasHandler( ACTION_SYNC_GUESTS ) ) {
            BackProcessorService.registerHandler( ACTION_SYNC_GUESTS, new SyncGuestsProclet() );
        }
        BackProcessorService.enqueueAction( context, intent );
    }

    private void syncGuests() {

        MyIDsApplication.getThreadPool().execute( new Runnable() {
            @Override
            public void run() {

                // A fresh CallRecord is used for each run, so no state carries over between runs.
                CallRecord call = new CallRecord();
                call.resolveNumber();

            }
        } );
    }

    @Override
    public void runAction( Bundle intent ) {

        syncGuests();

    }

}
