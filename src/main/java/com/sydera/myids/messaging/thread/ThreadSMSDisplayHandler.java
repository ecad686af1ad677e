/*
 * Inflates a row for the given view type through the shared handler step and wraps it in a
 * ThreadSMSViewHolder.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ThreadSMSDisplayHandler extends AbstractThreadDisplayHandler {

    private final String TAG = "ThreadSMSDisplayHandler";

    public ThreadSMSDisplayHandler() {
    }

    @Override
    public AbstractThreadViewHolder createViewHolder(int viewType, Activity activity, ViewGroup parent) {
        View item = inflateItem(viewType, activity, parent);
        return new ThreadSMSViewHolder(item, activity, viewType);
    }
}
