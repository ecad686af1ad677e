/*
 * Fetches the terms and conditions text for the default organization and the device language and
 * posts it as a ResultCode event. start only sets the action, registers one handler if none exists
 * and enqueues the intent. runAction then starts a pooled task. That task sends the organization
 * ids and a locale string through the service's request helper and reads the return code and body
 * from the response.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.events.ResultCode;
import app.contact.GlobalSettings;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.TypeUtils;
import com.sydera.webclientlibrary.WebRequest;
import org.greenrobot.eventbus.EventBus;

public class TermsAndConditionsAction extends BaseServiceAction
{
    private static final String ACTION_TERMS_AND_CONDITIONS = "com.sydera.myids.service.action.TermsAndConditions";

    private static final String TAG = "GetTermsAndConditions";

    public static void start()
    {

        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);

        intent.setAction(ACTION_TERMS_AND_CONDITIONS);

        if (!BackProcessorService.hasHandler(ACTION_TERMS_AND_CONDITIONS))
        {
            BackProcessorService.registerHandler(ACTION_TERMS_AND_CONDITIONS, new TermsAndConditionsAction());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    /**
     * The host is the default IP when there is no access code; otherwise it is the access code
     * passed through DeviceUtil.toHostLabel plus a fixed domain suffix. For example, with language
     * "pt", org id "42" and no access code, the result is the default IP followed by
     * "/login/tandc?orgid=42&locale=pt_BR".
     */
    private String buildTermsUrl()
    {
        String locale = MyIDsApplication.getContext().getResources().getConfiguration().locale.getLanguage();

        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

        String accessCode = settings.getAccessCode();
        String defaultIp = settings.getDefaultIp();
        String orgId = settings.getDefaultOrgId();

        StringBuilder sb = new StringBuilder();

        if (TextUtils.isEmpty(accessCode))
        {
            sb.append(defaultIp);
        }
        else
        {
            String ip = DeviceUtil.toHostLabel(accessCode);
            sb.append(ip);
            sb.append(".provider.example");
        }

        // Any language code containing "pt" gets "_BR" and every other code gets "_US", so "es"
        // becomes "es_US".
        String lang = ((locale.contains("pt"))?"_BR":"_US");
        sb.append("/login/tandc?orgid=").append(orgId);
        sb.append("&locale=").append(locale).append(lang);

        return sb.toString();
    }

    @Override
    public void runAction(Bundle extras)
    {
        fetchTermsAndConditions();
    }

    private void fetchTermsAndConditions()
    {

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                Bundle data = new Bundle();

                String url = buildTermsUrl();

                GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

                WebRequest request = new WebRequest("https", "", "");

                String locale = MyIDsApplication.getContext().getResources().getConfiguration().locale.getLanguage();

                String lang = ((locale.contains("pt"))?"_BR":"_US");

                // organization_id is added only when it is set, while orgid is always written,
                // even if its value is null.
                if(settings.getOrgnizationId()!=null) {
                    data.putString("organization_id", settings.getOrgnizationId());
                }
                data.putString("orgid", settings.getDefaultOrgId());
                // This follows the same locale rule as buildTermsUrl, so "en" is sent as "en_US".
                data.putString("locale", locale+lang);

                data = BackProcessorService.getRequestHelper().getTermsAndConditions(data);

                SecureLog.info(TAG, "Response ret :" + data.getString("return[1]"));

                ResultCode result = new ResultCode();
                // code is the parsed return code and detail is the raw body text from the
                // response.
                result.code = TypeUtils.parseInt(data.getString("return[1]"));
                result.detail = data.getString("body");

                // This is posted whatever the return code, so subscribers must check code before
                // showing detail.
                EventBus.getDefault().post(result);
            }
        };

        MyIDsApplication.getThreadPool().execute(task);
    }

}
