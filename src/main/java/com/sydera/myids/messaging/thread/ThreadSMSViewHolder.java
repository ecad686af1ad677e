/*
 * Extends the base thread row with an offline icon that appears only when the thread's message
 * status is 2.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.sydera.multilineforintune.R;

import app.thread.ThreadModel;

public class ThreadSMSViewHolder extends BaseThreadViewHolder {

    private final String TAG = "ThreadSMSViewHolder";

    protected ImageView offlineIcon;

    public ThreadSMSViewHolder(View itemView, Activity activity, int viewType) {
        super(itemView, activity, viewType);
        offlineIcon = (ImageView) itemView.findViewById(R.id.offline_icon);

    }

    @Override
    public void bindThread(ThreadModel thread) {
        super.bindThread(thread);
        int status = thread.getMsgStatus();
        // Both branches set the visibility, so a reused row drops the icon left by a previously
        // bound thread. Any status other than 2 hides it.
        if (status == 2) {
            offlineIcon.setVisibility(View.VISIBLE);
        } else {
            offlineIcon.setVisibility(View.GONE);
        }
    }
}
