/*
 * Deletes one extension number from broadcast calling on the server without blocking the caller.
 * start packs the user id, password, device number, extension number and its list position into an
 * intent. It registers one handler for the action the first time and enqueues the intent on
 * BackProcessorService. runAction later reads the same extra keys back and hands them to a pooled
 * task. That task calls WebRequestAPI and posts a CallRecord on the default EventBus, whose fields
 * are reused to carry the outcome.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contacts.events.CallRecord;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;
import org.greenrobot.eventbus.EventBus;

public class DeleteBcCallExtNumberAction extends BaseServiceAction
{
    private static final String ACTION_DEL_BC_CALL_EXT_NUMBER = "com.sydera.myids.service.action.delbroadcastcallextnumber";

    private static final String TAG = "DelBcCallExtNumber";


    /**
     * extNumPos travels as an int extra and comes back as CallRecord.type, so a subscriber can
     * match the result to the list row it came from.
     */
    public static void start(final String userId, final String deviceNumber,final String password,final String extNumber,final int extNumPos)
    {
        SecureLog.debug(TAG, " startAction() - ACTION_DEL_BC_CALL_EXT_NUMBER");
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);

        intent.setAction(ACTION_DEL_BC_CALL_EXT_NUMBER);
        intent.putExtra("com.sydera.myids.service.extra.USERID", userId);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", password);
        intent.putExtra("device", deviceNumber);
        intent.putExtra("remove_device_number", extNumber);
        intent.putExtra("ext_num_position", extNumPos);

        // Registering only when absent keeps one handler per action string however often start is
        // called; it precedes enqueueAction so a handler exists when the intent is processed.
        if (!BackProcessorService.hasHandler(ACTION_DEL_BC_CALL_EXT_NUMBER))
        {
            BackProcessorService.registerHandler(ACTION_DEL_BC_CALL_EXT_NUMBER, new DeleteBcCallExtNumberAction());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras)
    {
        // These keys must match the ones written in start; a missing int extra reads back as 0.
        String userid = extras.getString("com.sydera.myids.service.extra.USERID");
        String sipPassword = extras.getString("com.sydera.myids.service.extra.SIPPASSWORD");
        String deviceNumber = extras.getString("device");
        String extNumber = extras.getString("remove_device_number");
        int position  = extras.getInt("ext_num_position");

        deleteBcCallExtNumber(userid, sipPassword,deviceNumber,extNumber,position);

    }

    private void deleteBcCallExtNumber(final String userId, final String password,final String deviceNumber, final String extNumber, final int position)
    {
        // The request runs on the shared pool, so runAction returns at once and the outcome
        // reaches callers only through the posted event.
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putString("identity", userId);
                data.putString("sip_password", password);
                data.putString("device_number", deviceNumber);
                data.putString("remove_device_number", extNumber);

                WebRequestAPI req = new WebRequestAPI();
                data = req.deleteBroadcastCallingExtensionNumber(data);

                SecureLog.info(TAG, "run() - Response ret :" + data.getString("return[1]") + " desc "+ data.getString("desc[1]"));
                CallRecord result = new CallRecord();
                // CallRecord fields are reused as a carrier: number holds the return code, name
                // the description, type the list position and date the deleted number.
                result.number= data.getString("return[1]");
                result.name = data.getString("desc[1]");
                String deletedNumber = data.getString("remove_device_number[1]");
                SecureLog.info(TAG,"run() - Deleted Number: " +deletedNumber);
                result.type = position;

                // Fall back to the requested number when the response has none
                if(deletedNumber ==null){
                    deletedNumber = extNumber;
                }

                // The prefix is added only when no "+" appears anywhere in the string; for example
                // "15551234" becomes "+15551234", while "+15551234" is left as it is.
                if (!deletedNumber.contains("+")) {
                    deletedNumber = "+" + deletedNumber;
                }
                result.date = deletedNumber;

                SecureLog.debug(TAG, "run() - result.ret= " + result.number);
                // This is posted on the pool thread whatever the return code, so subscribers must
                // check number to tell success from failure.
                EventBus.getDefault().post(result);

            }
        });
    }
}
