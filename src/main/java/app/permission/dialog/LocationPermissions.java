/*
 * Explains why coarse and fine location are needed and leads the user to grant them.
 * showPermissionDialog builds one of two dialogs depending on PermissionsUtil.shouldShowRationale.
 * In the rationale case, Ok re-requests both permissions with request code 1114. Otherwise Agree
 * opens the app's system settings page and Disagree finishes the activity. Both branches build
 * their message from the calls_location resource, and neither dialog can be cancelled.
 */
package app.permission.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;

import app.log.SecureLog;
import app.permission.PermissionsUtil;

/**
 * Utility to deal with Location group permissions.
 */
public class LocationPermissions {
  /**
   * Tag used in logging.
   */
  private static final String TAG  = "LocationPermissions";
  /**
   * Coarse and fine location are requested as a pair; the rationale check covers both.
   */
  public static  String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

  public static void  requestPermissions(final Activity activity) {
    ActivityCompat.requestPermissions(activity, permissions,
        1114);
  }

  public static void showPermissionDialog(final Activity activity) {
    if (activity != null) {
      AlertDialog.Builder dialog;
      if (PermissionsUtil.shouldShowRationale(activity,permissions)) {

        // Same resource as the settings branch, so both dialogs show the same wording and differ
        // only in their buttons.
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.calls_location);

        SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: " + message);
        dialog = new MAMAlertDialogBuilder(activity)
            .setCancelable(false)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setMessage(message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Goes back through requestPermissions, so the result is delivered with request
                // code 1114.
                requestPermissions(activity);
              }
            });
      } else {
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.calls_location);
        dialog = new MAMAlertDialogBuilder(activity)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setCancelable(false)
            .setMessage(message)
            .setNegativeButton(activity.getResources().getString(R.string.permissions_Disagree), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Declining closes the calling activity rather than leaving it open without
                // location access.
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
                // No result is requested, so returning from settings triggers no callback; the
                // grant must be checked again to be noticed.
                activity.startActivity(intent);
              }
            });
      }

      // Each branch assigns dialog before this point, so it is never null.
      dialog.create().show();
    }
  }
}
