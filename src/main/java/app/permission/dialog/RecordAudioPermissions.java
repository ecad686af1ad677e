/*
 * Leads the user to grant microphone recording access, with the request code supplied by the
 * caller. showPermissionDialog chooses its dialog from PermissionsUtil.shouldShowRationale. The
 * rationale dialog's Ok calls requestPermissions with the same requestCode, so the result reaches
 * onRequestPermissionsResult under the caller's code. The other dialog opens the app's system
 * settings page without a result, or finishes the activity. Unlike most of the other dialogs, the
 * message names record_audio_perm directly instead of asking PermissionsUtil which permissions are
 * missing.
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
 * Utility to deal with Audio Message group permissions.
 */
public class RecordAudioPermissions {
  /**
   * Tag used in logging.
   */
  private static final String TAG = "RecordAudioPermissions";
  /**
   * The single permission this class handles.
   */
  public static  String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

  /**
   * requestCode is passed through unchanged, so a caller can tell apart requests made from
   * different places.
   */
  public static void  requestPermissions(final Activity activity, int requestCode) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  public static void showPermissionDialog(final Activity activity, final int requestCode) {
    if (activity != null) {
      AlertDialog.Builder dialog;
      if (PermissionsUtil.shouldShowRationale(activity,permissions)) {

        // The audio permission is always named, whatever is actually missing, inserted into
        // permission_message through String.format.
        String permString =  activity.getResources().getString(R.string.record_audio_perm);
        String message = String.format(activity.getResources().getString(R.string.permission_message), permString);

        SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: "+message);
        dialog = new MAMAlertDialogBuilder(activity)
            .setCancelable(false)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setMessage(message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Reuses the caller's requestCode, so the answer comes back under the same code
                // the caller passed in.
                requestPermissions(activity, requestCode);
              }
            });
      } else {
        // Builds exactly the same message as the rationale branch; only the buttons differ.
        String permString =  activity.getResources().getString(R.string.record_audio_perm);
        String message = String.format(activity.getResources().getString(R.string.permission_message), permString);
        dialog = new MAMAlertDialogBuilder(activity)
            .setTitle(activity.getResources().getString(R.string.permissions_title))
            .setCancelable(false)
            .setMessage(message)
            .setNegativeButton(activity.getResources().getString(R.string.permissions_Disagree), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Declining finishes the calling activity.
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
                // Plain startActivity, so requestCode is not used here and no result comes back
                // from settings.
                activity.startActivity(intent);
              }
            });
      }

      // Each branch has set dialog, so it is never null here.
      dialog.create().show();
    }
  }
}
