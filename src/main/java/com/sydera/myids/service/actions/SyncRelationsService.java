/*
 * Queues a background refresh of relationship records for the current device. startSyncRelations
 * registers the handler on first use and queues an Intent that carries no extras. runAction then
 * moves the work onto the application thread pool, where a RelationshipRecord tagged with the
 * device number runs syncRelationsFromAdk.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contact.RelationshipRecord;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

public class SyncRelationsService extends BaseServiceAction{

    private static final String LOG_TAG = "SyncRelationsService";
    private static final String ACTION_PURGE_RELATIONS = "com.sydera.myids.service.action.purgeRelations";

    /**
     * Needs no arguments; it takes the context from the application.
     */
    public static void startSyncRelations()
    {
        SecureLog.info(LOG_TAG, "startActionSyncRelations");

        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_PURGE_RELATIONS);

        if (!BackProcessorService.hasHandler(ACTION_PURGE_RELATIONS)){
            BackProcessorService.registerHandler(ACTION_PURGE_RELATIONS, new SyncRelationsService());
        }
        BackProcessorService.enqueueAction(context, intent);
    }


    /**
     * Runs on the pool so the service thread is not blocked; it has no result and reports nothing
     * back.
     */
    private void syncRelations() {

        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                SecureLog.info(LOG_TAG, "syncRelations()");
                RelationshipRecord recs = new RelationshipRecord();
                // The device number must be set before the sync call, which runs for that device.
                recs.setDeviceNum(MyIDsApplication.getSettingsStore().getDeviceNumber());

                recs.syncRelationsFromAdk();
            }
        });
    }

    @Override
    public void runAction(Bundle bundle) {

        SecureLog.info(LOG_TAG, "run");
         syncRelations();


    }
}
