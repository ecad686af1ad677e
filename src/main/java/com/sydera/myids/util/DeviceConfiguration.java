package com.sydera.myids.util;

import android.os.Build;

import app.log.SecureLog;

/**
 * The device's make, model and Android version, as written into call reports.
 */
public class DeviceConfiguration {
    private static final String TAG = "DeviceConfiguration";

    public static String getDeviceConfiguration() {
        String configuration = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
        SecureLog.info(TAG, configuration);
        return configuration;
    }
}
