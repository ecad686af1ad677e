/*
 * Sends a verify-info request for a market code and posts a ContactOptions result over EventBus.
 * start packs the market code and credentials into an intent and queues it on
 * BackProcessorService. It first registers a handler for the action if none is registered.
 * runAction reads the extras back and, when connected, calls requestOtp. requestOtp runs on the
 * application thread pool: it resolves a host built from the market code and points
 * BackProcessorService at that host. On return code "0" it hands the reply to
 * applyProvisionResult, which copies server flags into GlobalSettings and then adds contacts for
 * each identity row.
 */
package com.sydera.myids.ui.new_onboarding.proclets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.BaseServiceAction;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.NetAddressUtils;
import com.sydera.myids.util.TypeUtils;

import org.greenrobot.eventbus.EventBus;

import app.log.SecureLog;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.ContactOptions;

public class GetOtpLauncher extends BaseServiceAction {

    /**
     * SERVICE_NAME is the log tag, and it is also the suffix of SERVICE_ACTION, the intent action
     * under which a handler is looked up and registered.
     */
    private static final String SERVICE_NAME = "GetOtpService";
    private static final String SERVICE_ACTION = "com.sydera.myids.ui.new_onboarding.adk.proclets." + SERVICE_NAME;

    /**
     * Does its work off the caller's thread and posts one ContactOptions when the run completes.
     * favorite is false when the host does not resolve or the return code is not "0"; otherwise
     * applyProvisionResult sets it.
     */
    private void requestOtp(final String value, final String marketCode, final String userName, final String password) {
        Runnable requestOtpRunnable = new Runnable() {
            @Override
            public void run() {
                ContactOptions result = new ContactOptions();

                GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
                // The market code, passed through DeviceUtil.toHostLabel, becomes the first label
                // of the host name that is resolved below.
                String host = DeviceUtil.toHostLabel(marketCode) + ".adk-host.example";
                String ip = NetAddressUtils.resolveHost(host, false);
                SecureLog.infoStrict(SERVICE_NAME, "VerifyInfo ADK: " + marketCode + " host: " + host + " ip: " + ip);
                // resolveHost handing back the host text unchanged is taken as a failed lookup.
                // The result is then posted with favorite false, and no settings are touched.
                if (TextUtils.equals(ip, host)) {
                    // cannot resolve host
                    result.favorite = false;
                } else {

                    // The access code must be set before setHost, which reads it back from
                    // settings rather than taking marketCode directly.
                    settings.setAccessCode(marketCode);
                    // The comparison is done in upper case, so "smsreport" also matches. This case
                    // switches to local SMS reporting and saves the settings at once, before the
                    // server is even asked.
                    if(marketCode.toUpperCase().equals("SMSREPORT")){
                        settings.setPrimaryLineLocal(true);
                        settings.setUseAdkIdentitiesLocal(false);
                        settings.setSmsReportingLocal(true);
                        settings.saveSettings();
                    }
                    // photo carries the resolved host name back to the EventBus subscriber.
                    result.photo = host;
                    BackProcessorService.setDeviceToken(host);
                    BackProcessorService.setHost(settings.getAccessCode());

                    Bundle data = new Bundle();
                    String key;
                    String val;
                    // A non-empty value is sent alone as cltoken. Otherwise market_code, user_name
                    // and password are sent, so value "" with user "u" and password "p" yields
                    // those three keys.
                    if (!TextUtils.isEmpty(value)) {
                        key = "cltoken";
                        val = value;
                    } else {
                        data.putString("market_code", marketCode);
                        data.putString("user_name", userName);
                        key = "password";
                        val = password;
                    }

                    data.putString(key, val);

                    Bundle bundle = BackProcessorService.getRequestHelper().verifyInfo(data);

                    // Reply values are read under keys with a [1] suffix.
                    String returnValue = bundle.getString("return[1]");
                    String exception = bundle.getString("exception[1]");

                    // first holds the raw return code on success and on failure; last gets the
                    // exception text only when the code is not "0".
                    result.first = returnValue;

                    if (TextUtils.equals(returnValue, "0")) {
                        applyProvisionResult(bundle, settings, result, host);
                    } else {
                        result.favorite = false;
                        result.last = exception;
                    }
                }

                EventBus.getDefault().post(result);
            }

        };
        MyIDsApplication.getThreadPool().execute(requestOtpRunnable);
    }

    /**
     * Applies a verify-info reply to settings and result. GDPR, EULA, organization id, minimum
     * version, allowed names and TDM flags are written whenever their keys are present. favorite
     * becomes true, and the provisioning values are persisted, only when both
     * internal_myid_provision and myid_auth_req_reg are non-empty; otherwise favorite is false.
     * Contacts are refreshed from identities in either case.
     */
    public static void applyProvisionResult(Bundle bundle, GlobalSettings settings, ContactOptions result, String host) {
        String implicitRegistration = bundle.getString("internal_myid_provision[1]");
        String authReqRegist = bundle.getString("myid_auth_req_reg[1]");
        // A missing or empty key leaves the earlier GDPR setting as it was.
        if (!TextUtils.isEmpty(bundle.getString(String.format("gdpr_compliant[1]", 1)))) {
            boolean isGDPRCompliant = TypeUtils.parseBoolean(bundle.getString(String.format("gdpr_compliant[1]", 1)));
            SecureLog.debug(SERVICE_NAME, " GDPR gdpr Compliant Status ==" + isGDPRCompliant);
            settings.setAllowGdpr(isGDPRCompliant);
        }
        if (!TextUtils.isEmpty(bundle.getString(String.format("hide_terms_privacy_policy[1]")))) {
            boolean isEulaEnabled = TypeUtils.parseBoolean(bundle.getString(String.format("hide_terms_privacy_policy[1]")));
            // When GDPR is allowed, including from an earlier reply, the terms are not hidden. For
            // example, gdpr true with a hide flag of true saves false.
            if(settings.getAllowGdpr()){
                settings.saveHideTermsPrivacyPolicy(false);
            }else{
                settings.saveHideTermsPrivacyPolicy(isEulaEnabled);
            }
            SecureLog.debug(SERVICE_NAME, "EULA ... :" + isEulaEnabled);
        }
        // The organization id is saved only when non-empty; any exception while reading it is only
        // logged.
        try {
            String orgnizationId = bundle.getString("organization_id[1]");
            if(!TextUtils.isEmpty(orgnizationId)) {
                settings.saveOrgnizationId(orgnizationId);
            }
        }catch (Exception e){
            SecureLog.debug(SERVICE_NAME, "orgnizationId not found");
        }
        String orgId = bundle.getString("orgid[1]");
        // These flags are parsed up front but applied only inside the provisioning branch below.
        boolean enableE911Support = TypeUtils.parseBoolean(bundle.getString("e911_support_enable[1]"));
        boolean isSmsOnly = TypeUtils.parseBoolean(bundle.getString("sms_only[1]"));
        boolean isCallForwardingEnabled = TypeUtils.parseBoolean(bundle.getString("call_forwarding_required_while_onboard[1]"));
        String minimumClientVersion = bundle.getString("branding[1].minimum_client_version[1]");
        String allowedApplicationNames = bundle.getString("branding[1].allowed_application_names[1]");
        // An absent minimum version is stored as an empty string rather than null.
        settings.setMinimumClientVersionLocal(
                (TextUtils.isEmpty(minimumClientVersion)) ? "" : minimumClientVersion);
        // If this build meets the stored minimum version, any showing alert is dismissed. The
        // dismissal is posted to the main looper because requestOtp calls this method from a pool
        // thread.
        if(DeviceUtil.isVersionSupported(MyIDsApplication.getMainConfig().getGlobalSettings().getMinimumClientVersion())){
            new Handler(Looper.getMainLooper()).post(
                    new Runnable(){
                        @Override
                        public void run() {
                            AlertUtil.dismissAlert();
                        }
                    });
        }

        if(!TextUtils.isEmpty(allowedApplicationNames)){
            settings.setAllowedApplicationNamesLocal(allowedApplicationNames);
        }

        // This uses containsKey rather than an emptiness test, so a key present with an empty
        // value still updates the setting.
        if (bundle.containsKey("tdm_sms_enable[1]")) {
            boolean isTdmSmsEnabled = TypeUtils.parseBoolean(bundle.getString("tdm_sms_enable[1]"));
            settings.setTdmSmsEnabledLocal(isTdmSmsEnabled);
        }

        if (!TextUtils.isEmpty(implicitRegistration) && !TextUtils.isEmpty(authReqRegist)) {
            result.favorite = true;
            MyIDsApplication.getSettingsStore().setImplicitRegistration(TypeUtils.parseBoolean(implicitRegistration));
            MyIDsApplication.getMainConfig().getInitialConfig().setAuthRequired(TypeUtils.parseBoolean(authReqRegist));
            // The resolved host becomes the default IP, and orgid becomes the default org id,
            // which is persisted.
            settings.setDefaultIpLocal(host);
            settings.setDefaultOrgIdAndPersist(orgId);
            // The SMS-only flag takes effect only on an SMS-capable device whose settings are not
            // yet configured.
            if(!settings.isSmsOnlyClient() || !settings.isConfigured()) {
                if(MyIDsApplication.getMainConfig().getInitialConfig().isSmsCapable() && !settings.isConfigured())
                    settings.setSmsOnlyClientLocal(isSmsOnly);
            }

            // The call-forwarding flag is applied on SMS-capable devices, except when settings are
            // configured and the flag is already on.
            if(!settings.isCallForwardingEnabledSmsOnly() || !settings.isConfigured()) {
                if(MyIDsApplication.getMainConfig().getInitialConfig().isSmsCapable())
                    settings.setCallForwardingEnabledSmsOnlyLocal(isCallForwardingEnabled);
            }

            // E911 support is set only for devices that are not SMS capable.
            if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsCapable()) {
                settings.setE911SupportLocal(enableE911Support);
            }
            // saveSettings runs after applyBranding, which is handed the same settings object.
            BackProcessorService.applyBranding(bundle, settings);
            settings.saveSettings();
        } else {
            result.favorite = false;
        }
        // Walks the Identity rows, get for the first and next for each following one, adding each
        // as a contact. Any exception is only logged, and close runs on every path.
        Identity identity = new Identity();

        try {
            if (identity.get()) {
                do {
                    ContactsUtil.addMyIDsContacts(identity);
                } while (identity.next());
            }
        } catch (Exception e) {
            SecureLog.error(SERVICE_NAME , "GetOtpServiceexception : " + e.getMessage() );
        } finally {
            identity.close();
        }
    }

    /**
     * Only queues the request; the result arrives later over EventBus. Repeated calls reuse the
     * handler registered for SERVICE_ACTION.
     */
    public static void start(String marketCode, String userName, String password) {
        Context context = MyIDsApplication.getContext();
        Intent serviceIntent = new Intent(context, BackProcessorService.class);
        serviceIntent.setAction(SERVICE_ACTION);
        serviceIntent.putExtra("com.sydera.myids.service.extra.MARKET_CODE", marketCode);
        serviceIntent.putExtra("com.sydera.myids.service.extra.USERNAME", userName);
        serviceIntent.putExtra("com.sydera.myids.service.extra.PASSWORD", password);
        if (!BackProcessorService.hasHandler(SERVICE_ACTION))
            BackProcessorService.registerHandler(SERVICE_ACTION, new VerifyInfoService());
        BackProcessorService.enqueueAction(context, serviceIntent);
    }

    /**
     * When not connected, nothing is sent and no ContactOptions is posted. start never sets the
     * VALUE extra, so requests queued by start take the password branch. Only the market code,
     * user name and password are trimmed.
     */
    @Override
    public void runAction(Bundle extras) {
        if(BaseServiceAction.isConnected()) {
            requestOtp(extras.getString("com.sydera.myids.service.extra.VALUE"), extras.getString("com.sydera.myids.service.extra.MARKET_CODE").trim(), extras.getString("com.sydera.myids.service.extra.USERNAME").trim(), extras.getString("com.sydera.myids.service.extra.PASSWORD").trim());
        }
    }
}
