/* Stand-in for Firebase Crashlytics (not served), written from this app's callers: keeps the settings and
 * reports nothing anywhere. */
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new HashMap<>();
    private String userId;
    private boolean collectionEnabled;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setUserId(String identifier) { userId = identifier; }

    public void setCustomKey(String key, String value) { customKeys.put(key, value); }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }
}
