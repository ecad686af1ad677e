/*
 * Asks the server whether caller ID may be shown for one identity, records the answer on the
 * matching local Identity row, and broadcasts the result. startGetAllowAni queues an intent with
 * the identity and password. runAction ignores a null bundle and passes the extras to
 * fetchAllowAni, which makes the request on the thread pool. The response is mapped into an
 * ErrorInfo holding the return code, the description and the value flag as retryable. That
 * ErrorInfo is posted on EventBus whether or not a matching row was found.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;
import app.log.SecureLog;
import app.contacts.events.ErrorInfo;
import app.contact.Identity;
import org.greenrobot.eventbus.EventBus;

public class AllowAniProclet extends BaseServiceAction {
    private final static String logTag = "GetAllowAniProclet";

    private final static String ACTION_GET_ALLOW_ANI = "com.sydera.myids.service.action.getAllowAni";

    private void fetchAllowAni(final String identity, final String sipPassword) {

        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The device number is read when the task runs on the worker thread, not when the
                // intent is queued.
                String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();

                Bundle data = new Bundle();
                data.putString("device_number", deviceNumber);
                data.putString("sip_password", sipPassword);
                data.putString("identity", identity);
                WebRequestAPI webRequest = new WebRequestAPI();
                Bundle bundle = webRequest.getAllowAni(data);
                SecureLog.info(logTag, "Response ret :" + bundle.getString("return[1]")
                        + " desc " + bundle.getString("desc[1]"));
                ErrorInfo result = new ErrorInfo();
                result.code = TypeUtils.parseInt(bundle.getString("return[1]"));
                result.message = bundle.getString("desc[1]");
                // The "value[1]" flag is stored in retryable. It also decides the caller-ID block
                // setting below.
                result.retryable  = TypeUtils.parseBoolean(bundle.getString("value[1]"));
                Identity identityDB = new Identity();
                // The row is looked up by its number column matching the identity string passed in
                // the intent. If no row matches, the database is left unchanged.
                boolean got = identityDB.searchSorted("number=?", new String[]{identity}, null);
                if (got) {
                    identityDB.close();
                    // The block flag is the inverse of the server flag: a value of true stores
                    // false (caller ID shown), and false stores true.
                    identityDB.setBlockCallerId(!Boolean.valueOf(result.retryable) ? true : false);
                    identityDB.updateById(identityDB.getRowId());
                }
                identityDB.close();
                EventBus.getDefault().post(result);
            }});
    }


    public static void startGetAllowAni(String id, String sipPassword) {
        final Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_GET_ALLOW_ANI);
        intent.putExtra("com.sydera.myids.service.extra.ID", id);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        if (!BackProcessorService.hasHandler(ACTION_GET_ALLOW_ANI)) {
            BackProcessorService.registerHandler(ACTION_GET_ALLOW_ANI, new AllowAniProclet());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction( Bundle intent ) {

        if (intent != null) {
            fetchAllowAni(
                    intent.getString("com.sydera.myids.service.extra.ID"),
                    intent.getString("com.sydera.myids.service.extra.SIP_PASSWORD"));
        }
    }
}
