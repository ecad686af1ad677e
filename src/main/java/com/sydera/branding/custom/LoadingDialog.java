package com.sydera.branding.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Untitled dialog holding only an indeterminate spinner, shown while the screen waits on work in
 * the background. The caller decides whether it can be cancelled.
 */
public class LoadingDialog extends Dialog {

    /**
     * A themeResId of 0 gives the default dialog theme.
     */
    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        setContentView(progress);
    }
}
