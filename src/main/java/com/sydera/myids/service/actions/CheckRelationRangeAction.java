/*
 * Queues a background job that walks every stored identity and, for each one, builds a
 * relationship record bound to that identity's row id and this device's number, then runs its
 * reuse-state check. startCheckRelationRange registers a handler with BackProcessorService the
 * first time and enqueues the intent. runAction then hands the loop to the application thread
 * pool, so it returns before any record is checked.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contact.Identity;
import app.contact.RelationshipRecord;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

public class CheckRelationRangeAction  extends
        BaseServiceAction {

    private static final String TAG = "CheckRelationRange";

    private static final String ACTION_CHECK_RELATION_RANGE =
            "com.sydera.myids.service.action.CheckRelationRange";


    public static void startCheckRelationRange() {
        Context ctx = MyIDsApplication.getContext();
        Intent intent = new Intent(ctx, BackProcessorService.class);

        intent.setAction(ACTION_CHECK_RELATION_RANGE);
        // The handler is registered only on the first start; later starts just enqueue another
        // intent for the same handler.
        if (!BackProcessorService.hasHandler(ACTION_CHECK_RELATION_RANGE)) {
            BackProcessorService.registerHandler(ACTION_CHECK_RELATION_RANGE, new CheckRelationRangeAction());
        }
        BackProcessorService.enqueueAction(ctx, intent);
    }

    @Override
    public void runAction(Bundle options) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String deviceId = MyIDsApplication.getSettingsStore().getDeviceNumber();
                Identity identity = new Identity();
                try {
                    // When get() returns false the loop is skipped entirely; otherwise the body
                    // runs once per row until moveToNext returns false.
                    if (identity.get()) {
                        do {
                            RelationshipRecord relate = new RelationshipRecord();
                            relate.setIdentity(identity.getRowId());
                            relate.setDeviceNum(deviceId);
                            relate.checkReuseState();
                        } while (identity.moveToNext());
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, "CheckRelationRangeexception : " + e.getMessage());
                } finally {
                    // Closed in finally so the identity is released even when a record check
                    // throws part way through the rows.
                    identity.close();
                }
            }
        });
    }
}
