/*
 * Wraps an AlertDialog.Builder: listeners are registered on the builder, and show() creates a
 * fresh dialog from it and applies the title and message. Listeners must be set before show(); a
 * later call does not affect a dialog already shown. The OK button appears only after
 * setOkListener has been called.
 */
package com.sydera.myids.ui.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.sydera.multilineforintune.R;

/**
 * Displays two buttons: Ok and Cancel.
 *
 */
public class ConfirmDialog {
    String title;
    String message;
    Activity activity;
    AlertDialog.Builder builder;
    AlertDialog dialog;

    public ConfirmDialog(String title, String message, Activity activity) {
        this.title = title;
        this.message = message;
        this.activity = activity;
        builder = new AlertDialog.Builder(activity);
        // The default cancel button does nothing beyond the dialog's own dismissal;
        // setCancelListener replaces it.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
    }

    public void show(){
        dialog = builder.create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
    }

    public void setCancelListener(DialogInterface.OnClickListener clickListener){
        builder.setNegativeButton(R.string.cancel, clickListener);
    }

    public void setOkListener(DialogInterface.OnClickListener clickListener){
        builder.setPositiveButton(R.string.text_ok, clickListener);
    }
}
