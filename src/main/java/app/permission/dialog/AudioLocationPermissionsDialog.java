/*
 * Requests record-audio and location permissions together under a request code chosen by the
 * caller. After a denial it shows a dialog that cannot be dismissed, naming whichever of the two
 * groups is still missing. PermissionsUtil routes REQUEST_LOCATION_AND_RECORD_AUDIO and its
 * secondary code here. The same code is reused for the re-request and for the settings round trip,
 * so the caller can tell the flows apart. This dialog does not touch the shared asking flag;
 * declining finishes the current activity.
 */
package app.permission.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;

import java.util.ArrayList;
import java.util.List;

import app.log.SecureLog;
import app.permission.PermissionsUtil;

public class AudioLocationPermissionsDialog {

    private static final String TAG = "AudioLocationPermissions";

    /**
     * Drives the request and the rationale check. The dialog text, however, comes from
     * PermissionsUtil's record-audio and location checks.
     */
    public static String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * The answer comes back in onRequestPermissionsResult under requestCode, so the code passed
     * here decides which PermissionsUtil handler sees it.
     */
    public static void requestPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }


    public static void showPermissionDeniedDialog(Activity activity, int requestCode) {
        int sdkVersion = Build.VERSION.SDK_INT;

        if (activity == null) return;

        boolean displayRationale;
        String message;
        String permissionsMessage = "";
        AlertDialog.Builder alertDialog = null;
        displayRationale = PermissionsUtil.shouldShowRationale(activity, permissions);

        if (displayRationale) {
            // Names only the groups still missing, checked through PermissionsUtil rather than
            // this class's own array. Below API 26 TextUtils.join builds the same list.
            List<String> permissionsName = new ArrayList<>();
            if (!PermissionsUtil.hasRecordAudioPermissions(activity)) {
                permissionsName.add("" + activity.getResources().getString(R.string.record_audio_perm));
            }
            if (!PermissionsUtil.hasLocationPermissions(activity)) {
                permissionsName.add("" + activity.getResources().getString(R.string.location_standalone));
            }
            if (sdkVersion >= Build.VERSION_CODES.O) {
                permissionsMessage = String.join(", ", permissionsName);
            } else {
                permissionsMessage = TextUtils.join(", ", permissionsName);
            }
            // permission_message receives the joined names. With only location missing, it gets
            // just the location text; with both missing, it gets the record-audio text, a comma
            // and space, then the location text.
            message = String.format(activity.getResources().getString(R.string.permission_message), permissionsMessage);
            SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: " + message);
            alertDialog = new MAMAlertDialogBuilder(activity)
                    .setCancelable(false)
                    .setTitle(activity.getResources().getString(R.string.permissions_title))
                    .setMessage(message)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-requests under the code that was denied, so a further denial
                            // reaches handleLocationAndRecordAudioResult again.
                            requestPermissions(activity, requestCode);
                        }
                    });
        } else {
            List<String> permissionsName = new ArrayList<>();
            if (!PermissionsUtil.hasRecordAudioPermissions(activity)) {
                permissionsName.add("" + activity.getResources().getString(R.string.record_audio_perm));
            }
            if (!PermissionsUtil.hasLocationPermissions(activity)) {
                permissionsName.add("" + activity.getResources().getString(R.string.location_standalone));
            }
            if (sdkVersion >= Build.VERSION_CODES.O) {
                permissionsMessage = String.join(", ", permissionsName);
            } else {
                permissionsMessage = TextUtils.join(", ", permissionsName);
            }
            // Same wording as the rationale branch. Only the buttons differ: leave, or open
            // settings.
            message = String.format(activity.getResources().getString(R.string.permission_message), permissionsMessage);
            alertDialog = new MAMAlertDialogBuilder(activity)
                    .setTitle(activity.getResources().getString(R.string.permissions_title))
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton(activity.getResources().getString(R.string.permissions_Disagree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining finishes this activity instead of going to the home
                            // screen.
                            activity.finish();
                        }
                    })
                    .setPositiveButton(activity.getResources().getString(R.string.permissions_Agree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            // Started for a result under the same requestCode, so this activity is
                            // called back under that code when the user returns from settings.
                            activity.startActivityForResult(intent, requestCode);
                        }
                    });
        }

        // Both branches assign alertDialog, so create() never sees null.
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

}
