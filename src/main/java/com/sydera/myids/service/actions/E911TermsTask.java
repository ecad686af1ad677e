/*
 * Fetches the E911 terms and conditions in the background and posts the result on the EventBus.
 * startFetchTerms registers this handler on first use and queues an intent with
 * BackProcessorService. When the service calls runAction, the request moves to the app thread
 * pool. The response's return code and body are then sent to subscribers as a ResultData.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import app.contact.GlobalSettings;
import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.TypeUtils;

public class E911TermsTask extends BaseServiceAction {
    private static final String TAG = "GetE911T&C";
    private static final String ACTION_E911_TERMS  = "com.sydera.myids.service.action.E911TermsAndConditions";

    /**
     * Builds an intent with no extras, because the fetch needs no input.
     */
    public static void startFetchTerms() {
        Context context = MyIDsApplication.getContext();
        Intent intentFetchE911Terms = new Intent(context, BackProcessorService.class);
        intentFetchE911Terms.setAction(ACTION_E911_TERMS);
        if(!BackProcessorService.hasHandler(ACTION_E911_TERMS)) {
            BackProcessorService.registerHandler(ACTION_E911_TERMS, new E911TermsTask());
        }
        BackProcessorService.enqueueAction(context, intentFetchE911Terms);
    }

    /**
     * Builds the terms address from global settings. Without an access code it uses the default IP
     * as the host. With one, it turns the access code into a host label under a fixed domain. The
     * terms path is appended in both cases.
     */
    private String buildTermsUrl() {
        GlobalSettings config = MyIDsApplication.getMainConfig().getGlobalSettings();
        String customTenant = config.getAccessCode();
        String systemTenant = config.getDefaultIp();
        String secureTenant = config.getDefaultOrgId();
        String backendUrl = "";
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(customTenant)) {
            backendUrl = builder.append(systemTenant).toString();
        } else {
            builder.append(DeviceUtil.toHostLabel(customTenant));
            builder.append(".backend.example");
            backendUrl = builder.toString();
        }
        builder = new StringBuilder();
        builder.append(backendUrl);
        builder.append("/login/e911_tandc");
        backendUrl = builder.toString();
        return backendUrl;
    }
    private void fetchTerms() {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Bundle params = null;
                // The request helper receives a null parameter bundle.
                Bundle response = BackProcessorService.getRequestHelper().getE911TermsAndConditions(params);
                SecureLog.info(TAG, "Response ret :" + response.getString("return[1]"));
                ResultData result = new ResultData();
                // Subscribers get the parsed return code in code and the response body in message.
                result.code = TypeUtils.parseInt(response.getString("return[1]"));
                result.message = response.getString("body");
                EventBus.getDefault().post(result);
            }
        });
    }

    @Override
    public void runAction(Bundle bundle) {
        fetchTerms();
    }
}
