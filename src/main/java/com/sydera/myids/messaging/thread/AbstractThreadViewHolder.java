/*
 * Base row holder for the thread list. It stores its view type, a listener for row actions and a
 * weak reference to the activity, and subclasses supply the expansion and count binding.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.thread.ThreadModel;

import java.lang.ref.WeakReference;

public abstract class AbstractThreadViewHolder extends RecyclerView.ViewHolder {

    private final String TAG = "AbstractThreadViewHolder";

    protected ThreadActionListener listener;
    private int viewType;
    /**
     * Held weakly so that a cached row does not keep the activity alive. Once the activity is
     * collected, getContext returns null, and so does anything built on it.
     */
    protected WeakReference<Activity> activityRef;

    public Context getContext() {
        return activityRef.get();
    }

    public int getViewType() {
        return viewType;
    }

    public AbstractThreadViewHolder(View itemView, Activity activity, int viewType) {
        super(itemView);
        this.viewType = viewType;
        activityRef = new WeakReference<>(activity);
    }

    public abstract void bindExpansion(boolean isOpen, ThreadModel rcArray);

    public abstract void bindCount(int count);

    public void bindThread(ThreadModel thread) {
    }

    public void setListener(ThreadActionListener listener) {
        this.listener = listener;
    }
}
