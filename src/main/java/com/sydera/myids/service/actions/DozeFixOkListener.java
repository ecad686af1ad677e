/*
 * Handles the Data Saver dialog's OK button: it dismisses the dialog and calls
 * whitelistBackgroundData with the activity and flag kept on the DozeFixDialogTask.
 */
package com.sydera.myids.service.actions;

import android.content.DialogInterface;

import app.log.SecureLog;

//helper class
class DozeFixOkListener implements DialogInterface.OnClickListener {

    final DozeFixDialogTask dialogTask;

    DozeFixOkListener (final DozeFixDialogTask task) {
        dialogTask = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SecureLog.debug("DozeFix", "pressed ok ");
        dialog.dismiss();
        DozeFix.whitelistBackgroundData(dialogTask.activity, dialogTask.promptLater);
    }
}
