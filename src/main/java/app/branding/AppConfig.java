/*
 * Holds app-wide settings in static fields: the application context and credentials set by init,
 * the brand id, name and plan code, and the session preferences. Each getter returns whatever was
 * last set, or null or zero before that, so init must run before getApiKey, getIdentityValue or
 * any lookup through getContext.
 */
package app.branding;

import com.sydera.multilineforintune.R;

import android.content.Context;

import app.model.AppInfo;
import app.model.Preferences;

public class AppConfig {

    private static String brandId;
    private static String brandName;
    private static int planCode;
    private static Context appContext;
    private static AppConfig instance = new AppConfig();
    private static Preferences session;
    private static AppInfo credentials;

    public static final String BLOCK_ORG_DATA_KEY = "BLOCK_ORG_DATA";
    public static final String BLOCKED_VALUE = "BLOCKED";

    private AppConfig() {

    }

    public static AppInfo getCredentials() {
        return credentials;
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getBrandId() {

        return brandId;

    }

    public static String getBrandName() {
        return brandName;
    }

    public static int getPlanCode() {
        return planCode;
    }

    /**
     * Returns a String for IDENTITY_NAME, the FREE constant for the subscription type and the int
     * VIEW_TYPE_FOUR for the plan icon, so callers cast per field. The name needs the context from
     * init; a null field throws NullPointerException at the switch.
     */
    public static Object getIdentityValue(IdentityField identityField) {
        switch (identityField) {
            case IDENTITY_NAME:
                return appContext.getResources().getString(R.string.default_identity_name);
            case IDENTITY_SUBSCRIPTION_TYPE:
                return AuthSession.FREE;
            case IDENTITY_PLAN_ICON_TYPE:
                return ViewHelper.VIEW_TYPE_FOUR;
        }
        return null;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Instance method that writes static fields, reached through getInstance(); a second call
     * replaces both values.
     */
    public void init(Context context, AppInfo credentials) {
        AppConfig.appContext = context;
        AppConfig.credentials = credentials;
    }

    /**
     * Dereferences credentials, so calling it before init throws NullPointerException.
     */
    public static String getApiKey() {
        return getCredentials().getKey();
    }

    public static Preferences getSession() {
        return session;
    }

    public static void setBrandId(String brandId) {
        AppConfig.brandId = brandId;
    }

    public static void setSession(Preferences session) {
        AppConfig.session = session;
    }

    /**
     * Sets all three brand values together, unlike setBrandId, which changes only the id.
     */
    public static void setBrandInfo(String brandCode, int planCode, String brandName) {
        AppConfig.brandId = brandCode;
        AppConfig.planCode = planCode;
        AppConfig.brandName = brandName;
    }
}
