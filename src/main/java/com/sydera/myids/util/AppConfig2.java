package com.sydera.myids.util;

import android.app.Activity;
import android.app.Application;

import app.log.SecureLog;

/**
 * Proxy to the BlackBerry Dynamics (Good) EMM SDK, which builds for that platform link in. This
 * build is the Intune one and carries no such SDK: the proxy reports the SDK as absent, never
 * ready and never authorized, and an authorization request fails at once.
 */
public class AppConfig2 {
    private static final String TAG = "GoodEmmSdkProxy";

    /** The SDK's configuration has been read. */
    public static boolean configReady = false;
    /** The SDK authorized the user. */
    public static boolean emmAuthorized = false;
    /** The SDK handles Exchange contacts. */
    public static boolean emmSdkEnabled = false;
    /** The SDK is present and switched on. */
    public static boolean enabled = false;
    /** The SDK's policy asks to ring even in vibrate-only mode. */
    public static boolean forceRingtone = false;
    /** The SDK finished starting. */
    public static boolean sdkReady = false;

    private static final AppConfig2 instance = new AppConfig2();

    /** Result of an authorization request. */
    public interface EmmCallback {
        void onSuccess(String user);

        void onFailure();
    }

    private AppConfig2() {
    }

    public static AppConfig2 getInstance() {
        return instance;
    }

    public static boolean isSdkActive() {
        return sdkReady && enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void initialize() {
        SecureLog.info(TAG, "no EMM SDK in this build");
    }

    public void initialize(Activity activity) {
        initialize();
    }

    public void attach(Application application) {
    }

    public void register(Activity activity) {
    }

    public void init(Activity activity) {
    }

    public void readConfig(Activity activity) {
    }

    public void refreshPolicy() {
    }

    public void emmAuthorize(Activity activity, EmmCallback callback) {
        emmAuthorized = false;
        callback.onFailure();
    }

    public String getServerIp() {
        return null;
    }

    public String getOrgId() {
        return null;
    }
}
