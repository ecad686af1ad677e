/*
 * Asks the user for camera access through one dialog whose ALLOW button either re-requests the
 * permission or opens the app's system settings page. showPermissionDialog picks that path once,
 * when the dialog is built, from PermissionsUtil.shouldShowRationale. It names the camera in the
 * message only when PermissionsUtil.hasCameraPermissions reports it missing. requestPermissions is
 * used both by callers and by the dialog, and the grant result reaches the activity's
 * onRequestPermissionsResult with request code 1134.
 */
package app.permission.dialog;

import android.Manifest;
import android.app.Activity;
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

import app.permission.PermissionsUtil;

/**
 * Class to deal with camera permissions.
 */
public class CameraPermissions {
  /**
   * Tag used in logging.
   */
  private static final String TAG  = "CameraPermissions";
  /**
   * The single permission this class handles; both the rationale check and the request read it.
   */
  public static  String[] permissions = new String[]{Manifest.permission.CAMERA};

  public static void  requestPermissions(final Activity activity) {
    ActivityCompat.requestPermissions(activity, permissions,
        1134);
  }

  public static void showPermissionDialog(Activity activity) {
    if (activity != null) {
      List<String> permissionsName = new ArrayList<>();
      // Computed once and captured by the ALLOW listener, so a rationale state that changes while
      // the dialog is open does not change the path taken on click.
      boolean isPermanentlyDenied = !PermissionsUtil.shouldShowRationale(activity, permissions);

      // Only a missing permission is named; if the camera is already granted the list stays empty.
      if (!PermissionsUtil.hasCameraPermissions(activity)) {
        permissionsName.add(activity.getResources().getString(R.string.camera_perm));
      }

      // String.join needs API 26, so on older devices TextUtils.join builds the same list.
      String permString = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? String.join(", ", permissionsName) : TextUtils.join(", ", permissionsName);
      String message = String.format(activity.getResources().getString(R.string.permission_message),
          permString);

      // Not cancellable, so back press or an outside touch cannot close it; Cancel only dismisses
      // and requests nothing.
      new MAMAlertDialogBuilder(activity)
          .setTitle(activity.getResources().getString(R.string.permissions_title))
          .setCancelable(false)
          .setMessage(message)
          .setNegativeButton(activity.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (isPermanentlyDenied){
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                // Started for a result, so the activity's onActivityResult receives 1115 when the
                // user leaves the settings screen.
                activity.startActivityForResult(intent, 1115);
              }
              else {
                requestPermissions(activity);
              }
            }
          })
          .create()
          .show();
    }

  }
}
