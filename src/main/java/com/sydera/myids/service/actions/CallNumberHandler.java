/*
 * Queues an outgoing call through BackProcessorService and places it on the application thread
 * pool via CallNumberAction.callNumberBackground. startCall puts the identity id, the number to
 * dial and a contact id into the Intent and registers the handler on first use. runAction reads
 * them back, hands the call to the pool and returns without waiting for it.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

/**
 * Handles outgoing call dialing operation.
 * <p/>
 */
public class CallNumberHandler extends BaseServiceAction {

    private static final String LOG_TAG = "ActionCallServiceNew";

    private static final String ACTION_MAKE_CALL = "com.sydera.myids.service.action.makeCall";

    public static void startCall(Context context, String uuid, String near, long farNum) {
        SecureLog.infoStrict(LOG_TAG, "startActionCallNumber(" + uuid + "," + near + "," + farNum + ")");
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_MAKE_CALL);
        intent.putExtra("com.sydera.myids.service.extra.ID", uuid);
        // The near argument travels under the FAR_NUM key, and runAction passes it to
        // callNumberBackground as the number; the long farNum travels under CONTACTID.
        intent.putExtra("com.sydera.myids.service.extra.FAR_NUM", near);
        intent.putExtra("com.sydera.myids.service.extra.CONTACTID", farNum);
        if(!BackProcessorService.hasHandler(ACTION_MAKE_CALL)) {
            BackProcessorService.registerHandler(ACTION_MAKE_CALL, new CallNumberHandler());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle intent) {
        {
            SecureLog.infoRedacted(LOG_TAG, "ACTION_CALL");
            final String uuid = intent.getString("com.sydera.myids.service.extra.ID");
            final String farNum = intent.getString("com.sydera.myids.service.extra.FAR_NUM");
            // Defaults to -1 when the extra is absent, so callNumberBackground receives -1 for a
            // call with no contact.
            final long contactId = intent.getLong("com.sydera.myids.service.extra.CONTACTID", -1);
            SecureLog.infoStrict(LOG_TAG, "calling callNumber(" + uuid + ", " + farNum + ", " + contactId + ");");

            MyIDsApplication.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    CallNumberAction.callNumberBackground(uuid, farNum, contactId);
                }
            });
        }
    }
}
