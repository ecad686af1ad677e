/*
 * Handles whatever permissions the caller reports missing at launch, passed in as an array.
 * showPermissionDialog checks that array with PermissionsUtil.shouldShowRationale. When a
 * rationale is due, Ok re-requests through requestPermissionsWithCode, code 1130. Otherwise it
 * shows nothing while the initial configuration says a permission request is already underway.
 * Failing that, it shows a settings dialog whose buttons clear the global asking-permission flag
 * and then open the app details page or the home screen.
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
import com.sydera.myids.app.MyIDsApplication;

import app.log.SecureLog;
import app.permission.PermissionsUtil;

/**
 * Utility to deal with the permission groups required at application launch time.
 */
public class StartupPermissions {

  /**
   * Tag used in logging.
   */
  private static final String TAG = "StartupPermissions";

  /**
   * Requests the given permissions under code 1132; showPermissionDialog does not call this
   * variant.
   */
  public static void requestPermissions(final Activity activity, final String[] missingPermissions) {
    ActivityCompat.requestPermissions(activity, missingPermissions,
        1132);
  }

  /**
   * Requests under code 1130, the code used when the rationale dialog's Ok is pressed.
   */
  public static void  requestPermissionsWithCode(final Activity activity, final String[] missingPermissions) {
    ActivityCompat.requestPermissions(activity, missingPermissions,
        1130);
  }

  public static void showPermissionDialog(final Activity activity, final String[] missingPermissions) {
    if (activity != null) {
      AlertDialog.Builder dialog;
      // The rationale check runs on the caller's array, so it covers exactly the permissions
      // reported missing.
      if (PermissionsUtil.shouldShowRationale(activity, missingPermissions)) {
        // Both branches use the toast_for_permissions wording, unlike the other dialogs, which use
        // permission_message for the rationale case.
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.toast_for_permissions);
        SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: " + message);
        dialog = new MAMAlertDialogBuilder(activity)
            .setCancelable(false)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setMessage(message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                requestPermissionsWithCode(activity, missingPermissions);
              }
            });
      } else {
        // Returns early with no dialog while the initial configuration reports a request in
        // progress, so the settings dialog does not appear over it. The flag is read from the
        // initial config, while the buttons below clear it in the global settings.
        if (MyIDsApplication.getMainConfig().getInitialConfig().isAskingPermission())
          return;

        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.toast_for_permissions);

        dialog = new MAMAlertDialogBuilder(activity)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setCancelable(false)
            .setMessage(message)
            .setNegativeButton(activity.getResources().getString(R.string.permissions_Disagree), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Cleared before leaving so the app no longer records a pending request; the user
                // is then sent to the launcher and the activity stays in the background.
                MyIDsApplication.getMainConfig().getGlobalSettings().setAskingPermission(false);
                // ACTION_MAIN with CATEGORY_HOME opens the launcher; NEW_TASK lets it start
                // outside the app's task.
                Intent startIntent = new Intent(Intent.ACTION_MAIN);
                startIntent.addCategory(Intent.CATEGORY_HOME);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(startIntent);
              }
            })
            .setPositiveButton(activity.getResources().getString(R.string.permissions_Agree), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Cleared on Agree as well, so both buttons leave the same global state.
                MyIDsApplication.getMainConfig().getGlobalSettings().setAskingPermission(false);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                // Plain startActivity, so returning from settings produces no result; the missing
                // permissions must be checked again to notice a grant.
                activity.startActivity(intent);
              }
            });
      }

      // Reached only when one branch has set dialog; the early return above skips it.
      dialog.create().show();
    }

  }
}
