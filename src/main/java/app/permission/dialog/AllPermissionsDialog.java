/*
 * Requests the contacts, phone-state and call permissions under REQUEST_ALL_PERMISSIONS. After a
 * denial it shows a dialog that cannot be dismissed, listing what is still missing.
 * PermissionsUtil.handleAllPermissionsResult calls showPermissionDeniedDialog. When the system
 * would show a rationale, the dialog's single button re-requests, so the answer comes back through
 * that handler and the dialog can reappear until all four are granted. Otherwise it offers to go
 * to the home screen or open the app's system settings page.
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
 * AllPermissionsDialog
 * <p>
 * A working class for handling main permissions dialogs.
 */
public class AllPermissionsDialog {

    /**
     * Used both for the request and for the rationale check. Editing it changes what is asked and
     * which dialog branch appears.
     */
    public static String[] permissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
    };

    private static final String TAG = "AllPermissions";

    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, permissions, PermissionsUtil.REQUEST_ALL_PERMISSIONS);
    }

    public static void showPermissionDeniedDialog(Activity activity) {
        // With no activity there is nothing to build a dialog on, so it returns without showing
        // anything.
        if (activity == null) return;

        boolean displayRationale;
        String message;
        String permissionsMessage = "";
        AlertDialog.Builder alertDialog = null;
        // True when at least one permission here was denied but not with don't-ask-again, so
        // asking again can still bring up the system prompt.
        displayRationale = PermissionsUtil.shouldShowRationale(activity, permissions);

        if (displayRationale) {
           // The text lists every missing group that buildMissingPermissionsMessage checks,
           // including SMS and overlay, not just the four in this array.
           permissionsMessage = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.permission_message);
            message = permissionsMessage;
            SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: " + message);
            alertDialog = new MAMAlertDialogBuilder(activity)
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
            permissionsMessage = PermissionsUtil.buildMissingPermissionsMessage(activity, R.string.toast_for_permissions);
            message = permissionsMessage;
            alertDialog = new MAMAlertDialogBuilder(activity)
                    .setTitle(activity.getResources().getString(R.string.permissions_title))
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton(activity.getResources().getString(R.string.permissions_Disagree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the asking flag lets the gated PermissionsUtil handlers act
                            // on later results. The home screen is then started without finishing
                            // this activity.
                            MyIDsApplication.getMainConfig().getInitialConfig().setAskingPermission(false);
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(startMain);
                        }
                    })
                    .setPositiveButton(activity.getResources().getString(R.string.permissions_Agree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Also clears the flag, then opens this app's details page in system
                            // settings. No result is awaited, so a grant made there is seen only
                            // by a later check.
                            MyIDsApplication.getMainConfig().getInitialConfig().setAskingPermission(false);
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    });
        }

        // Both branches assign alertDialog, so create() always has a builder.
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

}
