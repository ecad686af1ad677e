/*
 * Checks a market code by resolving a host name built from it. If the name resolves, the code
 * becomes the access code and the ADK is asked for the matching organisation details. start queues
 * the code, runAction evaluates it only while connected, and the work runs on the application
 * thread pool. The outcome is posted as a ContactOptions, with favorite set false on an unresolved
 * code or an ADK error, and the host, return code and error text copied into its other fields.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.events.ContactOptions;
import app.contact.GlobalSettings;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.NetAddressUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Evaluate market code.
 * <p/>
 */
public class MarketCodeHandler extends BaseServiceAction {

    private static final String LOG_TAG = "EvaluateMarketCodeService";

    private static final String ACTION_EVALUATE_MARKET_CODE = "com.sydera.myids.service.action.evaluateMarketCode";

    private void evaluateMarketCode(final String marketCode) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override public void run() {
                ContactOptions result = new ContactOptions();
                GlobalSettings s = MyIDsApplication.getMainConfig().getGlobalSettings();
                // marketCode must not be null, because it is upper-cased further down.
                String host = DeviceUtil.toHostLabel(marketCode) + ".markets.example";
                String ip = NetAddressUtils.resolveHost(host, false);
                SecureLog.infoStrict(LOG_TAG, "Eval Market Code marketCode: " + marketCode + " host: " + host + " ip: " + ip);
                // The code treats a resolveHost result equal to the host name itself as a failed
                // lookup; in that case no settings change and only favorite=false is posted.
                if (TextUtils.equals(ip, host)) { // invalid code
                    result.favorite = false;
                }else {
                    // The code is stored as the access code before the ADK reply is known, so an
                    // ADK error still leaves it set.
                    s.setAccessCode(marketCode);
                    // Matched case-insensitively by upper-casing, so "smsreport" also switches the
                    // three local flags and saves the settings at once.
                    if(marketCode.toUpperCase().equals("SMSREPORT")) {
                        s.setPrimaryLineLocal(true);
                        s.setUseAdkIdentitiesLocal(false);
                        s.setSmsReportingLocal(true);
                        s.saveSettings();
                    }
                    result.photo = host;
                    // The device token (the host name) and the host resolver (the access code) are
                    // both updated before the request below is sent.
                    BackProcessorService.setDeviceToken(host);
                    // Now set the new host into the host URL resolver
                    BackProcessorService.setHost(s.getAccessCode());
                    Bundle adkResult = new Bundle();

                    adkResult.putString("market_code", marketCode.toUpperCase());

                    // Send request
                    adkResult = BackProcessorService.getRequestHelper().evaluateMarketCode(adkResult);

                    // Result codes of 0 (and only 0) are success,
                    // all others are an error code.
                    String retValueString = adkResult.getString("return[1]");
                    // The error text comes from "exception[1]", not "desc[1]", and is copied to
                    // result.last only when the return code is not "0".
                    String descString = adkResult.getString("exception[1]");
                    result.first = retValueString;

                    if (TextUtils.equals(retValueString, "0")) { // has org details
                        OrgDetailsAction.applyOrgDetails(adkResult, s, result, host, null);
                    } else {
                        result.favorite = false;
                        result.last = descString;
                    }
                }
                // Posted from the pool thread for both the invalid-code path and the ADK-reply
                // path.
                EventBus.getDefault().post(result);
            }
        });
    }

    public static void start(String marketCode) {
        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_EVALUATE_MARKET_CODE);
        intent.putExtra("com.sydera.myids.service.extra.VALUE", marketCode);
        if(!BackProcessorService.hasHandler(ACTION_EVALUATE_MARKET_CODE)) {
            BackProcessorService.registerHandler(ACTION_EVALUATE_MARKET_CODE, new MarketCodeHandler());
        }
        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle intent) {
        // Without a connection the code is dropped silently: no event is posted, so a waiting
        // subscriber gets no reply.
        if(isConnected()) {
            evaluateMarketCode(intent.getString("com.sydera.myids.service.extra.VALUE"));
        }
    }

}
