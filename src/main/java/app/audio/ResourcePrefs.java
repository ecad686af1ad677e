/*
 * Reads and writes greeting settings in the default shared preferences, through a KeyValueStore
 * tied to the configured username. Each accessor looks up its preference key from a string
 * resource. The mode constants are the string values it stores or returns.
 */
package app.audio;

import android.content.Context;
import android.preference.PreferenceManager;

import app.main.VvmApp;
import app.storage.KeyValueStore;
import app.core.res.AppResources;

/**
 * Util class to access greeting related values in the default shared preferences.
 */
public class ResourcePrefs {

    /**
     * The families reuse the codes "0", "1" and "2", so values from different families compare
     * equal; the C family has "3" but no "1".
     */
    public static final String MODE_A_OFF = "0";
    public static final String MODE_A_ON = "1";
    public static final String MODE_A_BUSY = "2";

    public static final String MODE_B_OFF = "0";
    public static final String MODE_B_ON = "1";
    public static final String MODE_B_BUSY = "2";

    public static final String MODE_C_OFF = "0";
    public static final String MODE_C_BUSY = "2";
    public static final String MODE_C_ALWAYS = "3";

    public static final String MODE_D_OFF = "0";
    public static final String MODE_D_ON = "1";


    private Context context;
    private KeyValueStore prefs;

    public ResourcePrefs() {
        context = VvmApp.getContext();
        // VvmApp.init must have run first, because getConfig() is dereferenced here and a null
        // config throws.
        prefs = new KeyValueStore(PreferenceManager.getDefaultSharedPreferences(this.context), VvmApp.getConfig().getUsername());
    }

    /**
     * Falls back to MODE_A_OFF when nothing is stored; the spoken-state and preferred-greeting
     * getters use the same default.
     */
    public String getGreetingType() {
        return prefs.getString(context.getResources().getString(AppResources.StringRes.GREETING_TYPE), MODE_A_OFF);
    }

    /**
     * Get the greeting active state, 'MODE_D_OFF' when the stored flag is set (default)
     * or 'MODE_D_ON' otherwise.
     *
     * @return the greeting active state
     */
    public String getGreetingActive() {
        return prefs.getBoolean(context.getResources().getString(AppResources.StringRes.GREETING_ACTIVE), true) ? MODE_D_OFF : MODE_D_ON;
    }

    public String getSpokenState() {
        return prefs.getString(context.getResources().getString(AppResources.StringRes.SPOKEN_STATE), MODE_A_OFF);
    }

    public String getPreferredGreeting() {
        return prefs.getString(context.getResources().getString(AppResources.StringRes.PREFERRED_GREETING), MODE_A_OFF);
    }


    public boolean isGreetingEnabled() {
        // Trace: a stored true, or no value, gives MODE_D_OFF, which is not MODE_D_ON, so this
        // returns true; a stored false returns false.
        return getGreetingActive().equals(MODE_D_ON) ? false : true;
    }

    public boolean setGreetingType(String type) {
        return prefs.putString(context.getResources().getString(AppResources.StringRes.GREETING_TYPE), type);
    }
}
