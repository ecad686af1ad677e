/*
 * Fetches the call forwarding number for an identity through a web request, stores it on the
 * matching identity record and posts the result on EventBus. start() chooses the form of the
 * device number, puts it with the SIP password and identity into an intent, registers a handler
 * once and enqueues the intent. runAction() reads the extras back, and fetchForwardingNumber()
 * performs the request on the application thread pool, so the caller never waits on the network.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.adk.WebRequestAPI;

import app.log.SecureLog;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.CallForwardSettingEvent;

import org.greenrobot.eventbus.EventBus;

public class ForwardingNumberService extends BaseServiceAction
{

    private static final String ACTION_GET_SLS_FORWARD = "com.sydera.myids.service.action.startGetSlsForward";
    private static final String TAG = "GetSLSCallForwardingNumber";

    private void fetchForwardingNumber(final String deviceNumber, final String sipPassword, String identity)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                Bundle params = new Bundle();
                params.putString("device_number", deviceNumber);
                params.putString("sip_password", sipPassword);
                params.putString("identity",identity);
                WebRequestAPI webRequest = new WebRequestAPI();
                // Result keys carry an index suffix such as return[1]; a missing key leaves the
                // matching event field null.
                Bundle b = webRequest.getSlsForwarding(params);

                SecureLog.info(TAG, "Response return value :" + b.getString("return[1]") +

                        " description: " + b.getString("desc[1]") +
                        "Call Forwarding Number: "+ b.getString("number[1]"));

                /**
                 * use Event Bus to post the call forwarding result.
                 */
                CallForwardSettingEvent ec = new CallForwardSettingEvent();
                ec.returnCode = b.getString("return[1]");
                ec.description =  b.getString("desc[1]");
                ec.number =  b.getString("number[1]");
                ec.identity = identity;

                /*
                Persist the value to DB
                 */
                Identity identityRecord = new Identity();

                // Looks up the identity row whose number equals the identity string; when none is
                // found nothing is persisted, but the event is still posted.
                if(identityRecord.searchSorted("number=?",
                                        new String[]{identity}, null)){
                    identityRecord.close();

                    // A null or empty forwarding number turns forwarding off; any other value
                    // turns it on and is stored as the forwarded number.
                    if(!TextUtils.isEmpty(ec.number)){
                        identityRecord.setCallForward(true);
                    }else{
                        identityRecord.setCallForward(false);
                    }
                    identityRecord.setForwardedNumber(ec.number);
                    identityRecord.updateById(identityRecord.getRowId());
                }
                identityRecord.close();


                // Posted from the pool thread after the database write attempt.
                EventBus.getDefault().post(ec);

            }
        };

        MyIDsApplication.getThreadPool().execute(r);

    }


    /**
     * Start a background worker
     *
     * @param context  The application context
     * @param identity The user identity context
     */
    public static void start(final Context context, String deviceNumber, String sipPassword, String identity)
    {
        Intent intent = new Intent(context, BackProcessorService.class);
        GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();

        intent.setAction(ACTION_GET_SLS_FORWARD);

        // The number is passed unchanged unless setup is incomplete or no user email is stored,
        // and the account is not data-only; only then is it reduced to digits.
        String number = deviceNumber;
        if((!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured()
                || TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail()))
                && !gs.isDataOnly()){
            number = PhoneUtil.digitsOnly(deviceNumber);
        }
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", number);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        intent.putExtra("com.sydera.myids.service.extra.IDENTITY", identity);

        // One handler instance serves every request for this action.
        if (!BackProcessorService.hasHandler(ACTION_GET_SLS_FORWARD))
        {
            BackProcessorService.registerHandler(ACTION_GET_SLS_FORWARD, new ForwardingNumberService());
        }
        BackProcessorService.enqueueAction(context, intent);

    }


    @Override
    public void runAction(Bundle rndSeed)
    {
        // get device number and identity and pass it to webRequestApi
        String deviceNumber = rndSeed.getString("com.sydera.myids.service.extra.DEVICE_NUM");
        String sipPassword = rndSeed.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
        String identity = rndSeed.getString("com.sydera.myids.service.extra.IDENTITY");
        fetchForwardingNumber(deviceNumber,sipPassword,identity);

    }
}
