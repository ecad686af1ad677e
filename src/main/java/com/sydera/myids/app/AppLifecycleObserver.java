package com.sydera.myids.app;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.log.SecureLog;

/**
 * Follows the process lifecycle (MyIDsApplication adds it to ProcessLifecycleOwner) and keeps
 * whether the app is in the foreground.
 */
public class AppLifecycleObserver implements LifecycleEventObserver {
    private static final String TAG = "AppLifecycleObserver";
    private static boolean appInForeground = false;

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            setAppInForeground(true);
        } else if (event == Lifecycle.Event.ON_STOP) {
            setAppInForeground(false);
        }
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    /**
     * Sets whether the app is in the foreground.
     */
    public static void setAppInForeground(boolean inForeground) {
        SecureLog.info(TAG, "app in foreground: " + inForeground);
        appInForeground = inForeground;
    }
}
