/*
 * Leads the user to grant coarse and fine location, using request code 1122. showPermissionDialog
 * picks a dialog from PermissionsUtil.shouldShowRationale. The rationale dialog's Ok re-requests
 * the static permission pair. The settings dialog clears the asking-permission flag in the
 * application's global settings on either button. Agree then opens the app's system settings page,
 * and Disagree sends the user to the home screen instead of finishing the activity.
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
import com.sydera.myids.app.MyIDsApplication;

import app.log.SecureLog;
import app.permission.PermissionsUtil;

/**
 * Class to deal with SMS Location permissions.
 */
public class SmsLocationPermissions {
  /**
   * Tag used in logging.
   */
  private static final String TAG  = "SMSLocationPermissions";
  /**
   * Same location pair as the other location dialog, but this class requests it under its own
   * code, 1122.
   */
  public static  String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

  /**
   * The parameter hides the static field, so callers may request any array under code 1122; the
   * dialog passes the static pair.
   */
  public static void  requestPermissions(final Activity activity, final String[] permissions) {
    ActivityCompat.requestPermissions(activity, permissions, 1122);
 }

  public static void showPermissionDialog(final Activity activity) {
    if (activity != null) {
      AlertDialog.Builder dialog;
      if (PermissionsUtil.shouldShowRationale(activity,permissions)) {

        // PermissionsUtil fills the missing permissions into permission_message, and the text is
        // logged.
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.permission_message);

        SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: "+message);
        dialog = new MAMAlertDialogBuilder(activity)
            .setCancelable(false)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setMessage(message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                requestPermissions(activity,  permissions);
              }
            });
      } else {
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.toast_for_permissions);

        dialog = new MAMAlertDialogBuilder(activity)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setCancelable(false)
            .setMessage(message)
            .setNegativeButton(activity.getResources().getString(R.string.permissions_Disagree), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The flag is cleared before leaving, so later code reading global settings no
                // longer sees a permission request in progress.
                MyIDsApplication.getMainConfig().getGlobalSettings().setAskingPermission(false);
                // ACTION_MAIN with CATEGORY_HOME brings up the launcher. NEW_TASK lets this start
                // from the activity without pulling the launcher into the app's task. The activity
                // stays alive in the background.
                Intent startIntent = new Intent(Intent.ACTION_MAIN);
                startIntent.addCategory(Intent.CATEGORY_HOME);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(startIntent);
              }
            })
            .setPositiveButton(activity.getResources().getString(R.string.permissions_Agree), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The flag is cleared on Agree too, so both buttons leave the same global state.
                MyIDsApplication.getMainConfig().getGlobalSettings().setAskingPermission(false);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                // Plain startActivity, so nothing comes back when the user returns from settings.
                activity.startActivity(intent);
              }
            });
      }

      // Each branch has set dialog, so it is never null here.
      dialog.create().show();
    }

  }
}
