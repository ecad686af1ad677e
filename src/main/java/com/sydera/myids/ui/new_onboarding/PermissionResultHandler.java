package com.sydera.myids.ui.new_onboarding;

import android.app.Activity;

import app.log.SecureLog;
import app.permission.dialog.CameraPermissions;

/**
 * What the easy onboarding does when a permission it asked for is refused. The QR scanner needs
 * the camera: its refusal shows the camera permission dialog, which asks again or, when the user
 * chose "don't ask again", opens the app's settings screen.
 */
public final class PermissionResultHandler {
    private static final String TAG = "PermissionResultHandler";

    private PermissionResultHandler() {
    }

    /**
     * A null activity (the fragment already detached) does nothing.
     */
    public static void handleDenied(Activity activity, int requestCode) {
        SecureLog.info(TAG, "permission denied, request " + requestCode);
        if (activity != null) {
            CameraPermissions.showPermissionDialog(activity);
        }
    }
}
