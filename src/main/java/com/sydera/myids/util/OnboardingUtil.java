/*
 * Supports the onboarding flow with screen name constants, localized text lookup and setup checks.
 * Localized strings come from the ContactCache in the app's settings store, keyed by the default
 * locale string and a text key. isSetupComplete and readOnboardingRaw depend on the application's
 * main config and settings store already being set up. SCREEN_CLASSES maps two activity names to
 * classes for getScreenClass.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.onboarding.OnboardingActivity;
import com.sydera.myids.ui.onboarding.fragments.OnboardingFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.contact.ContactCache;
import app.log.SecureLog;

public class OnboardingUtil {
    private static final String TAG="OnboardingUtil";
    /**
     * Screen names are plain strings; they must match the keys used wherever fragments are looked
     * up by name.
     */
    public static final String CONTACT_ACCESS_PERMISSION_FRAGMENT="ContactAccessPermissionFragment";
    public static final String MOVIUS_AGENT_INSTALLED_FRAGMENT="MoviusAgentInstalledFragment";
    public static final String MARKET_CODE_FRAGMENT="MarketCodeFragment";
    public static final String SIGN_UP_FRAGMENT="SignUpFragment";
    public static final String SECURITY_PIN_FRAGMENT="SecurityPinFragment";
    public static final String SIM_NOT_DETECTED_FRAGMENT="SIMNotDetectedFragment";
    public static final String OTP_FRAGMENT="OTPFragment";
    public static final String SETUP_ID_FRAGMENT="SetupIDFragment";
    public static final String CHOOSE_PLAN_FRAGMENT=  "ChoosePlanFragment";
    public static final String MULTIPLE_ID_FRAGMENT= "MultipleIDFragment";
    public static final String ACCEPT_TERMS_FRAGMENT="AcceptTermsFragment";
    public static final String CART_FRAGMENT="CartFragment";
    public static final String PAYMENT_METHOD_FRAGMENT="PaymentMethodFragment";
    public static final String PURCHASE_CONFIRM_FRAGMENT="PurchaseConfirmFragment";
    public static final String PROFILE_UPDATE_FRAGMENT= "ProfileUpdateFragment";
    public static final String CUSTOMIZE_ID_FRAGMENT="CustomizeIDFragment";
    public static final String CALL_FORWARDING_SMS_ONLY_FRAGMENT="CallForwardingFragmentSMSOnly";

    public static final String ORBIC_IDENTITY_FRAGMENT = "OrbicIdentityFragment";
    public static final String ORBIC_SECURITY_CODE_FRAGMENT = "OrbicSecurityCodeFragment";
    public static final String ORBIC_PIN_FRAGMENT = "OrbicPinFragment";
    public static final String ORBIC_SELECT_PHONE_FRAGMENT = "OrbicSelectPhoneFragment";
    public static final String ORBIC_SELECT_STATE_FRAGMENT = "OrbicSelectStateFragment";

    //activity
    public static final String WALK_THROUGH_ACTIVITY ="WalkThroughActivity";
    public static final String ONBOARDING_ACTIVITY="OnboardingActivity";
    public static final String HOME_ACTIVITY="HomeActivity";

    /**
     * Holds only the onboarding and home activities; any other name, including
     * WALK_THROUGH_ACTIVITY, is not mapped.
     */
    private static Map<String, Class<?>> SCREEN_CLASSES= new HashMap<>();
    static {
        SCREEN_CLASSES.put(ONBOARDING_ACTIVITY,OnboardingActivity.class);
        SCREEN_CLASSES.put(HOME_ACTIVITY,HomeActivity.class);
    }
    public static String localizeOrDefault(String defValue,String key ) {
        ContactCache contactCache= MyIDsApplication.getSettingsStore().getDataStore();

        Locale locale = MyIDsApplication.getContext().getResources().getConfiguration().locale;
        // The locale string has the form language_COUNTRY, for example "en_US", and it must match
        // the language keys stored in the cache.
        String language = Locale.getDefault().toString();
        String locName= contactCache.getAltName(language,key);
        // A null lookup falls back to defValue; an empty string is returned as it is, because only
        // null triggers the fallback.
        String rv =locName !=null?locName: defValue;
        return rv;
    }

    public static boolean isSetupComplete() {
        // Requires the main config to have both initialConfig and enterpriseManagers; if either is
        // null, this line or the next throws NullPointerException.
        boolean isManaged=MyIDsApplication.getMainConfig().getInitialConfig().isManaged();
        boolean managersAvailable=MyIDsApplication.getMainConfig().getEnterpriseManagers().isAvailable();
        // True only when both conditions hold.
        return isManaged && managersAvailable;
    }

    static String readOnboardingRaw(Context context) {
        // Which resource to read is chosen by the settings store, not fixed here.
        int rawResourceId=MyIDsApplication.getSettingsStore().getOnboardingRawRes();
        InputStream inputStream = context.getResources().openRawResource(rawResourceId);
        final Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {

            try (final Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            }

        } catch (IOException e) {
            SecureLog.error(TAG, e.getMessage());
        } finally {
            try {

                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return writer.toString();

    }

    public static void applyLocalizedText(OnboardingFragment fragment, TextView textView, String textKey) {
        ContactCache contactCache= MyIDsApplication.getSettingsStore().getDataStore();

        Locale locale = MyIDsApplication.getContext().getResources().getConfiguration().locale;
        String language = Locale.getDefault().toString();
        // Two lookups for the same key: the alt name becomes the action bar title and the name
        // becomes the view's text.
        String altName= contactCache.getAltName(language,textKey);
        String text=contactCache.getName(language,textKey);

        // Each target is updated only when it is non-null and its text is non-empty, so a missing
        // translation leaves the current title or text in place.
        if(fragment!=null && !TextUtils.isEmpty(altName)) {
            fragment.setActionBarTitle(altName);
        }
        if(textView!=null && !TextUtils.isEmpty(text)) {
            textView.setText(text);
        }

    }

    /**
     * Instance method; returns null for a name that is not in SCREEN_CLASSES.
     */
    public Class getScreenClass(String target) {
        return SCREEN_CLASSES.get(target);
    }
}
