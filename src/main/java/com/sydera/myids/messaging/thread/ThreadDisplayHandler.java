/*
 * Contract for building a thread-list row holder from a view type, an activity and a parent.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.view.ViewGroup;

public interface ThreadDisplayHandler {

    abstract AbstractThreadViewHolder createViewHolder(int viewType, Activity activity, ViewGroup parent);
}
