/*
 * Inflates a row through the shared handler step and wraps it in a CountViewHolder; only view type
 * 2 yields the count-row layout.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class CountDisplayHandler extends AbstractThreadDisplayHandler {

    private final String TAG = "CountDisplayHandler";

    public CountDisplayHandler() {
    }

    @Override
    public AbstractThreadViewHolder createViewHolder(int viewType, Activity activity, ViewGroup parent) {
        View item = inflateItem(viewType, activity, parent);
        return new CountViewHolder(item, activity, viewType);
    }
}
