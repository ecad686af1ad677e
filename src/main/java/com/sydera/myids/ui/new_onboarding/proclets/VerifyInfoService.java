/*
 * Runs an onboarding verification as a queued background action. The static starters put the
 * market code and credentials into an Intent, register a handler for ACTION_NAME if none is
 * present, and enqueue it with BackProcessorService. runAction then reads the extras and, on a
 * pool thread, resolves a host built from the market code, stores settings, sends the verify
 * request and applies the reply to GlobalSettings. A ContactOptions result is posted on the
 * EventBus. GlobalSettings and BackProcessorService's static host and token are the shared state
 * that every step reads and writes.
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

import app.log.SecureLog;
import app.contacts.events.ContactOptions;
import app.contact.GlobalSettings;
import app.contact.Identity;

import org.greenrobot.eventbus.EventBus;

/**
 * Instances are registered with BackProcessorService under ACTION_NAME by the static starters,
 * which then enqueue Intents carrying that action.
 */
public class VerifyInfoService extends BaseServiceAction {

    /**
     * Serves as both the Intent action and the handler key, so both starters must use this same
     * value.
     */
    private static final String ACTION_NAME
            = "com.sydera.myids.ui.new_onboarding.adk.proclets.VerifyInfoService";
    /**
     * Prefix for organization keys in the reply bundle; for example, ORGDETAILS_PREFIX +
     * "orgid[1]" gives "orgdetails[1].orgid[1]".
     */
    public static final String ORGDETAILS_PREFIX = "orgdetails[1].";
    private static final String GETPWD_PREFIX = "getpwd[1].";
    private static final String TAG = "VerifyInfoService";
    /**
     * Compared without regard to case against the reply's "nstep[1]" value.
     */
    public static final String NSTEP_GET_OTP = "getotp";

    @Override
    public void runAction(Bundle extras) {
        // When not connected, nothing runs and no ContactOptions event is posted, so listeners
        // receive no result.
        if (BaseServiceAction.isConnected()) {
            // Missing extras keys come back as null from getString, while a null extras bundle
            // leaves these empty strings.
            String marketCode = "";
            String userName = "";
            String password = "";
            if (extras != null) {
                marketCode = extras.getString("com.sydera.myids.service.extra.MARKET_CODE");
                userName = extras.getString("com.sydera.myids.service.extra.USERNAME");
                password = extras.getString("com.sydera.myids.service.extra.PASSWORD");
            }
            verifyInBackground(marketCode, userName, password);
        }
    }

    private void verifyInBackground(String marketCode, String userName, String password) {
        // Name resolution and the network request run inside this Runnable, off the calling
        // thread.
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {

                // Collects the outcome; it is posted exactly once at the end of every branch of
                // run().
                ContactOptions icd = new ContactOptions();
                GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();

                String host = DeviceUtil.toHostLabel(marketCode) + ".backend.example";
                String ip = NetAddressUtils.resolveHost(host, false);
                SecureLog.infoStrict(TAG, "VerifyInfo ADK: " + marketCode + " host: " + host + " ip: " + ip);
                // When resolveHost returns its input unchanged, the lookup counts as failed:
                // favorite is false, the request is skipped, and first and last stay unset.
                if (TextUtils.equals(ip, host)) {
                    icd.favorite = false;
                } else {
                    gs.setAccessCode(marketCode);
                    // The comparison ignores case, so "smsreport" also switches on the three local
                    // SMS flags and saves them right away.
                    if (marketCode.toUpperCase().equals("SMSREPORT")) {
                        gs.setPrimaryLineLocal(true);
                        gs.setUseAdkIdentitiesLocal(false);
                        gs.setSmsReportingLocal(true);
                        gs.saveSettings();
                    }
                    icd.photo = host;
                    BackProcessorService.setDeviceToken(host);
                    BackProcessorService.setHost(gs.getAccessCode());
                    Bundle b = new Bundle();
                    // Prefer the stored client token; otherwise send the full credentials
                    String pwdOrTdmToken = gs.getClientToken();
                    // With a stored client token, the request holds only cltoken and the SMS hash;
                    // the market code and user name are added only on the password path.
                    String key = "cltoken";
                    if (TextUtils.isEmpty(pwdOrTdmToken)) {
                        b.putString("market_code", marketCode);
                        b.putString("user_name", userName);
                        pwdOrTdmToken = password;
                        key = "password";
                    }
                    b.putString(key, pwdOrTdmToken);
                    b.putString("app_sms_hash", gs.getSmsHash());
                    // The user name and password are stored before the request, so they persist
                    // whether or not verification succeeds.
                    gs.setEapUsernameLocal(userName);
                    gs.setEmail(userName);
                    gs.setEapPasswordLocal(password);
                    gs.saveSettings();

                    // The reply replaces the request bundle; its "return[1]" and "exception[1]"
                    // entries carry the outcome.
                    b = BackProcessorService.getRequestHelper().verifyInfo(b);

                    final String error = b.getString("return[1]");
                    final String reason = b.getString("exception[1]");

                    icd.first = error;
                    // Only the string "0" counts as success; any other code, including null, sets
                    // favorite false and copies the reason into last, while first always holds the
                    // code.
                    if (TextUtils.equals(error, "0")) {
                        applyVerifyResult(b, gs, icd, host);
                    } else {
                        icd.favorite = false;
                        icd.last = reason;
                    }
                }
                EventBus.getDefault().post(icd);

            }
        };
        // Runs on the shared application pool, so the event arrives on a pool thread.
        MyIDsApplication.getThreadPool().execute(runnableCode);
    }


    /**
     * Also public for other callers, so it must not assume a particular thread. favorite ends true
     * only when both provisioning keys are non-empty, and only that branch saves org settings at
     * its end.
     */
    public static void applyVerifyResult(Bundle bundle, GlobalSettings gs, ContactOptions icd, String host) {

        String mreg = bundle.getString(ORGDETAILS_PREFIX + "internal_myid_provision[1]");
        String ieap = bundle.getString(ORGDETAILS_PREFIX + "myid_auth_req_reg[1]");

        String nextStep = bundle.getString("nstep[1]");
        // nickname receives the next step whatever its value, null included.
        icd.nickname = nextStep;

        // OTP-related values are stored only when the next step is getotp; otherwise earlier
        // stored values remain.
        if (VerifyInfoService.NSTEP_GET_OTP.equalsIgnoreCase(nextStep)) {
            String maskedOtp = bundle.getString("masked_otp[1]");
            gs.saveMaskedOtp(maskedOtp);
            gs.saveEncDn(bundle.getString("encdn[1]"));
            gs.saveEncEm(bundle.getString("encem[1]"));
            gs.saveDataOnly(TypeUtils.parseBoolean(bundle.getString("call_settings_data_only[1]")));

        }

        // An absent or empty GDPR flag leaves the stored setting unchanged.
        if (!TextUtils.isEmpty(bundle.getString(String.format("orgdetails[1].gdpr_compliant[1]", 1)))) {
            boolean gdprId = TypeUtils.parseBoolean(bundle.getString(String.format("orgdetails[1].gdpr_compliant[1]", 1)));
            SecureLog.debug(TAG, " GDPR gdpr Compliant Status ==" + gdprId);
            gs.setAllowGdpr(gdprId);
        }

        // Runs after the GDPR step, so getAllowGdpr reflects this reply; when GDPR is allowed,
        // hiding terms is always saved as false.
        if (!TextUtils.isEmpty(bundle.getString(String.format("orgdetails[1].hide_terms_privacy_policy[1]")))) {
            boolean hideTermsId = TypeUtils.parseBoolean(bundle.getString(String.format("orgdetails[1].hide_terms_privacy_policy[1]")));
            if (!gs.getAllowGdpr()) {
                gs.saveHideTermsPrivacyPolicy(hideTermsId);
            } else {
                gs.saveHideTermsPrivacyPolicy(false);

            }

            SecureLog.debug(TAG, "EULA ... :" + hideTermsId);

        }

        try {
            String organizationId = bundle.getString(ORGDETAILS_PREFIX + "organization_id[1]");
            if (!TextUtils.isEmpty(organizationId)) {
                gs.saveOrgnizationId(organizationId);
            }
        } catch (Exception e) {
            SecureLog.debug(TAG, "orgnizationId not found");
        }

        String orgId = bundle.getString(ORGDETAILS_PREFIX + "orgid[1]");

        boolean e911suppEnabled = TypeUtils.parseBoolean(bundle.getString(ORGDETAILS_PREFIX + "e911_support_enable[1]"));
        boolean softphoneSmsOnlyEnabled = TypeUtils.parseBoolean(bundle.getString(ORGDETAILS_PREFIX + "sms_only[1]"));
        boolean callForwardingRequired = TypeUtils.parseBoolean(bundle.getString(ORGDETAILS_PREFIX + "call_forwarding_required_while_onboard[1]"));

        String minVesion = bundle.getString(ORGDETAILS_PREFIX + "branding[1].minimum_client_version[1]");
        String applicationNames = bundle.getString(ORGDETAILS_PREFIX + "branding[1].allowed_application_names[1]");
        String sip = bundle.getString(GETPWD_PREFIX + "sip_address[1]");
        String stun = bundle.getString(GETPWD_PREFIX + "stun_address[1]");
        String adk = bundle.getString(GETPWD_PREFIX + "adk_address[1]");
        String imap = bundle.getString(GETPWD_PREFIX + "imap_address[1]");

        String firstName = bundle.getString("first_name[1]");
        gs.saveAdkFirstName(firstName);

        // A missing minimum version is stored as an empty string rather than null.
        if (TextUtils.isEmpty(minVesion)) {
            minVesion = "";
        }
        gs.setMinimumClientVersionLocal(minVesion);
        // A main-looper Handler keeps the alert dismissal on the UI thread when this runs from a
        // pool thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Reads the minimum version back through the application config instead of using the local
        // value just set.
        if (DeviceUtil.isVersionSupported(MyIDsApplication.getMainConfig().getGlobalSettings().getMinimumClientVersion())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertUtil.dismissAlert();
                }
            });
        }
        // An empty or missing list leaves the stored allowed names as they were.
        if (!TextUtils.isEmpty(applicationNames))
            gs.setAllowedApplicationNamesLocal(applicationNames);

        // containsKey means a key present with an empty value still updates the flag.
        if (bundle.containsKey(ORGDETAILS_PREFIX + "tdm_sms_enable[1]")) {
            gs.setTdmSmsEnabledLocal(TypeUtils.parseBoolean(bundle.getString(ORGDETAILS_PREFIX + "tdm_sms_enable[1]")));
        }


        // The adk address is passed for two arguments.
        MyIDsApplication.getHelper().initGeoServers(sip, adk, adk, stun, imap);

        if (!TextUtils.isEmpty(mreg) && !TextUtils.isEmpty(ieap)) {
            icd.favorite = true;


            MyIDsApplication.getSettingsStore().setInternalProvisioning(TypeUtils.parseBoolean((mreg)));
            MyIDsApplication.getMainConfig().getInitialConfig().setAuthRequired(TypeUtils.parseBoolean(ieap));
            gs.setDefaultIpLocal(host);
            gs.setDefaultOrgIdAndPersist(orgId);

            // sms-only is updated only for an SMS-capable device that is not yet configured,
            // because the inner test also requires not configured.
            if (!gs.isSmsOnlyClient() || !gs.isConfigured()) {
                if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsCapable() && !gs.isConfigured()) {
                    gs.setSmsOnlyClientLocal(softphoneSmsOnlyEnabled);
                }
            }

            // Call forwarding is updated on SMS-capable devices when the flag is off or setup is
            // not yet configured.
            if (!gs.isCallForwardingEnabledSmsOnly() || !gs.isConfigured()) {
                if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsCapable()) {
                    gs.setCallForwardingEnabledSmsOnlyLocal(callForwardingRequired);
                }

            }

            // E911 support is set only for devices that are not SMS-capable.
            if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsCapable()) {
                gs.setE911SupportLocal(e911suppEnabled);
            }
            BackProcessorService.applyOrgBranding(bundle, gs);

            // A single save persists every local setter in this branch along with the branding.
            gs.saveSettings();


        } else {
            icd.favorite = false;
        }


        // Runs whether or not verification set favorite: get() moves to the first identity, next()
        // advances, and each one is added to contacts.
        Identity c = new Identity();
        try {
            boolean getNext = c.get();
            while (getNext) {
                ContactsUtil.addMyIDsContacts(c);
                getNext = c.next();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "VerifyInfoServiceexception : " + e.getMessage());
        } finally {
            // The cursor is closed in finally even when adding a contact throws.
            c.close();
        }

    }


    /**
     * All three values are trimmed before they are queued.
     */
    public static void startWithCredentials(String marketCode, String userName, String password) {
        Context context = MyIDsApplication.getContext();
        Intent adkIntent = new Intent(context, BackProcessorService.class);
        adkIntent.setAction(ACTION_NAME);
        adkIntent.putExtra("com.sydera.myids.service.extra.MARKET_CODE", marketCode.trim());
        adkIntent.putExtra("com.sydera.myids.service.extra.USERNAME", userName.trim());
        adkIntent.putExtra("com.sydera.myids.service.extra.PASSWORD", password.trim());
        if (!BackProcessorService.hasHandler(ACTION_NAME))
            BackProcessorService.registerHandler(ACTION_NAME, new VerifyInfoService());
        BackProcessorService.enqueueAction(context, adkIntent);
    }

    /**
     * Adds only the market code, untrimmed, so runAction reads null for the user name and
     * password.
     */
    public static void startWithMarketCode(String muniqueId) {
        Context context = MyIDsApplication.getContext();
        Intent adkIntent = new Intent(context, BackProcessorService.class);
        adkIntent.setAction(ACTION_NAME);
        adkIntent.putExtra("com.sydera.myids.service.extra.MARKET_CODE", muniqueId);
        if (!BackProcessorService.hasHandler(ACTION_NAME))
            BackProcessorService.registerHandler(ACTION_NAME, new VerifyInfoService());
        BackProcessorService.enqueueAction(context, adkIntent);
    }

}
