/*
 * Leads the user through the SMS permission group with one of two non-cancellable dialogs, chosen
 * by PermissionsUtil.shouldShowRationale. The rationale dialog's Ok calls requestPermissions,
 * which always uses request code 1113. The settings dialog's Agree opens the app details page for
 * a result under the caller's requestCode, and its Disagree finishes the activity. The same static
 * permissions array drives both the rationale check and the request.
 */
package app.permission.dialog;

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
 * Class to deal with SMS permissions.
 */
public class SmsPermissions {
  /**
   * Tag used in logging.
   */
  private static final String TAG = "SMSPermissions";
  /**
   * The array read by both the rationale check and the request.
   */
  public static String[] permissions = new String[]{};

  public static void requestPermissions(final Activity activity) {
    ActivityCompat.requestPermissions(activity, permissions,
        1113);
  }

  /**
   * requestCode is only used for the settings screen's result; the permission request uses 1113.
   */
  public static void showPermissionDialog(final Activity activity, final int requestCode) {
    if (activity != null) {
      AlertDialog.Builder dialog;
      if (PermissionsUtil.shouldShowRationale(activity, permissions)) {
        // PermissionsUtil fills the missing permissions into permission_message, and the text is
        // logged.
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.permission_message);
        SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: " + message);
        dialog = new MAMAlertDialogBuilder(activity)
            .setCancelable(false)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setMessage(message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                requestPermissions(activity);
              }
            });
      } else {
        // The settings branch uses the toast_for_permissions wording.
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.toast_for_permissions);
        dialog = new MAMAlertDialogBuilder(activity)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setCancelable(false)
            .setMessage(message)
            .setNegativeButton(activity.getResources().getString(R.string.permissions_Disagree), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Declining ends the calling activity.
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
                // Started for a result, so the caller's onActivityResult receives requestCode when
                // the user returns from settings.
                activity.startActivityForResult(intent, requestCode);
              }
            });
      }

      // Each branch has set dialog, so it is never null here.
      dialog.create().show();
    }
  }
}
