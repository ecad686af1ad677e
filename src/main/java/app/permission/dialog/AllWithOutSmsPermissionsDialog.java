/*
 * Requests the onboarding permission set under REQUEST_ALL_WITHOUT_SMS and shows a follow-up
 * dialog when it is denied. The shared config chooses the array:
 * OnboardingFragment.optionalPermissions in data-only mode, requiredPermissions otherwise. The
 * rationale check reads the same choice, so the dialog's branch matches what would be
 * re-requested. Both branches show one text, built from permission_go_dont_ask with the app name.
 * They differ only in their buttons.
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
import com.sydera.myids.ui.onboarding.fragments.OnboardingFragment;

import app.log.SecureLog;
import app.permission.PermissionsUtil;

public class AllWithOutSmsPermissionsDialog {

    private static final String TAG = "AllWithOutSmSPermissions";


    public static void requestPermissions(Activity activity) {
        // The answer returns under REQUEST_ALL_WITHOUT_SMS to
        // PermissionsUtil.handleAllWithoutSmsResult, whichever array was asked.
        if (MyIDsApplication.getMainConfig().getInitialConfig().isDataOnly()) {
            ActivityCompat.requestPermissions(activity, OnboardingFragment.optionalPermissions, PermissionsUtil.REQUEST_ALL_WITHOUT_SMS);
        } else {
            ActivityCompat.requestPermissions(activity, OnboardingFragment.requiredPermissions, PermissionsUtil.REQUEST_ALL_WITHOUT_SMS);
        }
    }

    public static void showPermissionDeniedDialog(Activity activity) {
        if (activity == null) return;

        boolean displayRationale;
        String message;
        String permissionsMessage = "";
        AlertDialog.Builder alertDialog = null;
        // Uses the same data-only test as requestPermissions, so the rationale is judged on the
        // array that the OK button would re-request.
        displayRationale = PermissionsUtil.shouldShowRationale(activity, MyIDsApplication.getMainConfig().getInitialConfig().isDataOnly() ? OnboardingFragment.optionalPermissions : OnboardingFragment.requiredPermissions);

        if (displayRationale) {
            // The app name fills the placeholder of permission_go_dont_ask. The other branch
            // builds the identical text.
            permissionsMessage = String.format(activity.getResources().getString(R.string.permission_go_dont_ask), activity.getResources().getString(R.string.app_name));
            message = permissionsMessage;
            SecureLog.info(TAG, "requestPermissionsAfterDenied() - Message: " + message);
            alertDialog = new MAMAlertDialogBuilder(activity)
                    .setCancelable(false)
                    .setTitle(activity.getResources().getString(R.string.permissions_title))
                    .setMessage(message)
                    .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(activity);
                        }
                    });
        } else {
            permissionsMessage = String.format(activity.getResources().getString(R.string.permission_go_dont_ask), activity.getResources().getString(R.string.app_name));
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
                            // settings, where the permissions can be granted by hand. No result is
                            // awaited.
                            MyIDsApplication.getMainConfig().getInitialConfig().setAskingPermission(false);
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    });
        }

        // Both branches assign alertDialog, so create() never sees null.
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

}
