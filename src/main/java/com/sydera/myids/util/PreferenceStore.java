/*
 * Gives access to two private SharedPreferences files opened from the application context. The
 * secure one is held statically and shared by every caller; the plain one is opened lazily for
 * each PreferenceStore instance.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sydera.myids.app.MyIDsApplication;

public class PreferenceStore {

    private SharedPreferences prefs = null;
    private static final String PREFS_NAME = "com.sydera.myids.util.Preferences";
    private static SharedPreferences securePrefs;
    private static final String SECURE_PREFS_NAME = "com.sydera.myids.util.SecurePreferences";


    /**
     * Opened on first call from the application context and kept in a static field, so every
     * caller shares it.
     */
    public static SharedPreferences getSecurePreferences() {
        if (securePrefs == null)
            securePrefs = MyIDsApplication.getContext().getSharedPreferences(SECURE_PREFS_NAME, Context.MODE_PRIVATE);

        return securePrefs;
    }

    /**
     * Each PreferenceStore object opens and caches its own handle on the first call.
     */
    public SharedPreferences getPreferences() {
        if (prefs == null)
            prefs = MyIDsApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return prefs;
    }

}
