/*
 * Inflates a row for the given view type through the shared handler step and wraps it in a
 * VoicemailViewHolder.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class VVMDisplayHandler extends AbstractThreadDisplayHandler {

    private final String TAG = "VVMDisplayHandler";

    public VVMDisplayHandler() {
    }

    @Override
    public AbstractThreadViewHolder createViewHolder(int viewType, Activity activity, ViewGroup parent) {
        View item = inflateItem(viewType, activity, parent);
        return new VoicemailViewHolder(item, activity, viewType);
    }
}
