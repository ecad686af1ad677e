/*
 * Sets whether TDM SMS is enabled for a device and identity, and also holds a task that reads that
 * setting; both report through a FilterOptions event. start stores the device number, SIP
 * password, identity and flag in an intent, registers one handler for the set action if none
 * exists and enqueues the intent. runAction unpacks these into setTdmSmsEnable, which sends the
 * request through WebRequestAPI on the thread pool. getTdmSmsEnable sends its request through
 * UrlRegistry and the service's request helper and parses the stored value. Both tasks reuse
 * FilterOptions fields for the return code, the description and the flag.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contacts.events.FilterOptions;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.UrlRegistry;
import org.greenrobot.eventbus.EventBus;

public class TdmSmsEnableAction extends BaseServiceAction
{
    private static final String ACTION_SET_TDM_SMS_ENABLE = "com.sydera.myids.service.action.setTdmSmsEnable";

    private static final String ACTION_GET_TDM_SMS_ENABLE = "com.sydera.myids.service.action.getTdmSmsEnable";

    private static final String TAG = "SetTDMSmsEnableAction";

    public static void start(final String deviceNumber, final String SipPassword, final String identity, final boolean enableSMS)
    {
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNumber);
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", SipPassword);
        intent.putExtra("com.sydera.myids.service.extra.NUMBER", identity);
        intent.putExtra("com.sydera.myids.service.extra.ENABLED", enableSMS);

        intent.setAction(ACTION_SET_TDM_SMS_ENABLE);

        if (!BackProcessorService.hasHandler(ACTION_SET_TDM_SMS_ENABLE))
        {
            BackProcessorService.registerHandler(ACTION_SET_TDM_SMS_ENABLE, new TdmSmsEnableAction());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras)
    {
        String deviceNumber = extras.getString("com.sydera.myids.service.extra.DEVICE_NUM");
        String SipPassword = extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
        String identity = extras.getString("com.sydera.myids.service.extra.NUMBER");
        // start always writes this extra, so the default of true applies only to an intent that
        // lacks it.
        boolean enableSMS = extras.getBoolean("com.sydera.myids.service.extra.ENABLED", true);

        setTdmSmsEnable(deviceNumber, SipPassword, identity, enableSMS);
    }

    private void setTdmSmsEnable(final String deviceNumber, final String SipPassword, final String identity, final boolean enableSMS)
    {

        class SetTdmSmsEnableTask implements Runnable
        {

            @Override
            public void run()
            {
                Bundle data = new Bundle();
                data.putString("device_number", deviceNumber);
                data.putString("sip_password", SipPassword);
                data.putString("identity", identity);
                // The flag is sent as the text "true" or "false".
                data.putString("value", String.valueOf(enableSMS));

                WebRequestAPI req = new WebRequestAPI();
                data = req.setTdmSmsEnable(data);

                // FilterOptions fields are reused as a carrier: query holds the return code,
                // sortKey the description and ascending the enabled state.
                FilterOptions result = new FilterOptions();
                result.query = data.getString("return[1]");
                result.sortKey = data.getString("desc[1]");
                // ascending echoes the requested value rather than a value read from the response,
                // so it is set even when the call fails.
                result.ascending = enableSMS;

                EventBus.getDefault().post(result);

            }

        }

        SetTdmSmsEnableTask task = new SetTdmSmsEnableTask();
        MyIDsApplication.getThreadPool().execute(task);
    }

    private void getTdmSmsEnable(final String deviceNumber, final String SipPassword, final String identity)
    {

        class GetTdmSmsEnableTask implements Runnable
        {

            @Override
            public void run()
            {
                Bundle data = new Bundle();
                data.putString("device_number", deviceNumber);
                data.putString("sip_password", SipPassword);
                data.putString("identity", identity);

                UrlRegistry urlReg = UrlRegistry.getInstance();
                // The URL is built from the credential bundle before the request helper sends it.
                urlReg.buildUrl("GET_TDM_SMS_ENABLE", data);
                data = BackProcessorService.getRequestHelper().getTdmSmsEnable(data);

                FilterOptions result = new FilterOptions();
                result.query = data.getString("return[1]");
                result.sortKey = data.getString("desc[1]");

                // A return code that cannot be parsed maps to -1, so only a code of 0 counts as
                // success. Only then is ascending taken from value[1]; otherwise it keeps its
                // default.
                if (TypeUtils.parseIntOrDefault(result.query, -1) == 0)
                {
                    result.ascending = TypeUtils.parseBoolean(data.getString("value[1]"));
                }

                // This is posted whatever the outcome, so subscribers must check query before
                // trusting ascending.
                EventBus.getDefault().post(result);

            }

        }

        GetTdmSmsEnableTask task = new GetTdmSmsEnableTask();
        MyIDsApplication.getThreadPool().execute(task);
    }
}
