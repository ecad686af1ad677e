/*
 * Shows a Data Saver dialog on the given activity that cannot be dismissed, with Go to settings
 * and Cancel buttons. The OK button goes through DozeFixOkListener, which reads this task's
 * activity and promptLater fields back. Cancel only dismisses the dialog. DozeFix posts the task
 * to the main looper.
 */
package com.sydera.myids.service.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;

import app.log.SecureLog;

//helper class to show Dialog
class DozeFixDialogTask implements Runnable {

    final Activity activity;
    final boolean promptLater;

    DozeFixDialogTask (Activity context, boolean prompt) {
        activity = context;
        promptLater = prompt;
    }

    @Override
    public void run() {
        // If the activity is null, no dialog is shown.
        if (activity != null) {
            AlertDialog dialog = new MAMAlertDialogBuilder(activity).create();
            // The app name is filled into the format placeholder of the message string.
            dialog.setMessage(String.format(activity.getResources().getString(R.string.dataSaveron_message), activity.getResources().getString(R.string.app_name)));

            // Because the dialog cannot be cancelled, the user has to press one of the two buttons
            // to close it.
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.go_to_settings_text), new DozeFixOkListener(this));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SecureLog.debug("DozeFix", "pressed cancel ");
                    dialogInterface.dismiss();
                }
            });

            dialog.show();
        }
    }
}
