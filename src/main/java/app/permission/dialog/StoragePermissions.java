/*
 * Asks for storage access with one dialog whose ALLOW button either re-requests the permissions or
 * opens the app's system settings page. The permission list comes from
 * FlavorUtils.storagePermissions. Whether to send the user to settings is decided once, when the
 * dialog is built, from PermissionsUtil.shouldShowRationale. The runtime request and the settings
 * screen both use request code 1115.
 */
package app.permission.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.util.FlavorUtils;

import app.permission.PermissionsUtil;

/**
 * Utility to deal with storage permissions.
 */
public class StoragePermissions {
  /**
   * Tag used in logging.
   */
  private static final String TAG  = "StoragePermissions";
  /**
   * Copied from FlavorUtils when this class loads; a later reassignment of that field is not seen
   * here.
   */
  public static  String[] permissions = FlavorUtils.storagePermissions;

  public static void requestPermissions(final Activity activity) {
    ActivityCompat.requestPermissions(activity, permissions,
        1115);
  }

  public static void showPermissionDialog(final Activity activity) {
    if (activity != null) {
      // Read once and captured by the ALLOW listener, so the path chosen on click reflects the
      // state when the dialog was shown.
      boolean isPermanentlyDenied = !PermissionsUtil.shouldShowRationale(activity, permissions);

      // PermissionsUtil fills the missing permissions into the galleryalert resource.
      String message = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.galleryalert);

      // Not cancellable; Cancel only dismisses and requests nothing.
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
                // Started for a result, so onActivityResult and onRequestPermissionsResult both
                // receive 1115 from this class.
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
