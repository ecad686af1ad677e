/*
 * Shows a total on the count row as the number, two spaces, then the messages screen title.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sydera.multilineforintune.R;

import app.thread.ThreadModel;

public class CountViewHolder extends BaseThreadViewHolder {

    private final String TAG = "CountViewHolder";

    private TextView countText;

    public CountViewHolder(View itemView, Activity activity, int viewType) {
        super(itemView, activity, viewType);
        countText = (TextView) itemView.findViewById(R.id.calls_count_text);
    }

    @Override
    public void bindCount(int count) {
        super.bindCount(count);
        // countText is null-checked because the lookup returns null when the inflated layout lacks
        // it. A count of 5 yields "5  " followed by the title.
        if (countText != null)
            countText.setText(count + "  " + getContext().getResources().getString(R.string.messages_screen_title));
    }

    @Override
    public void bindThread(ThreadModel thread) {
        super.bindThread(thread);
    }
}
