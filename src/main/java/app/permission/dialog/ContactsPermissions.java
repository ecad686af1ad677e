/*
 * Explains why read and write contacts access is needed and leads the user to grant it.
 * showPermissionDialog chooses between two dialogs using PermissionsUtil.shouldShowRationale. When
 * a rationale is due, Ok runs requestPermissions again. Otherwise the user can only open the app's
 * system settings page or finish the activity. Neither dialog can be cancelled, so a button must
 * be pressed, and the system prompt's answer returns to onRequestPermissionsResult with request
 * code 1111.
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
 * Utility to deal with Contacts group permissions.
 */
public class ContactsPermissions {
  /**
   * Tag used in logging.
   */
  private static final String TAG  = "ContactsPermissions";
  /**
   * Both contacts permissions are requested together and checked together for a rationale.
   */
  public static  String[] permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

  public static void  requestPermissions(final Activity activity) {
    ActivityCompat.requestPermissions(activity, permissions,
        1111);
  }

  public static void showPermissionDialog(final Activity activity) {
    if (activity != null) {
      AlertDialog.Builder dialog;
      if (PermissionsUtil.shouldShowRationale(activity,permissions)) {

        // PermissionsUtil fills the missing permissions into the permission_message resource; the
        // text is also logged below.
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.permission_message);

        SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: "+message);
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
        // This branch uses the toast_for_permissions wording and offers settings instead of a new
        // system prompt.
        String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.toast_for_permissions);
        dialog = new MAMAlertDialogBuilder(activity)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setCancelable(false)
            .setMessage(message)
            .setNegativeButton(activity.getResources().getString(R.string.permissions_Disagree), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Declining ends the calling activity rather than only closing the dialog.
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
                // Plain startActivity, so no result arrives when the user comes back from
                // settings; a grant made there is seen only by checking the permission again.
                activity.startActivity(intent);
              }
            });
      }

      // Each branch assigns dialog, so it is never null here.
      dialog.create().show();
    }

  }
}
