/*
 * Gives thread-list display handlers a shared inflation step: view type 2 gets the count-row
 * layout, and every other view type gets the thread item layout.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydera.multilineforintune.R;

public abstract class AbstractThreadDisplayHandler implements ThreadDisplayHandler {

    private final String TAG = "AbstractThreadDisplayHandler";

    public AbstractThreadDisplayHandler() {
    }

    protected View inflateItem(int viewType, Activity activity, ViewGroup parent) {
        // view type 2 is the count row
        int layoutResourceId = viewType == 2 ?
                R.layout.calls_count_item : R.layout.fragment_tab_messages_item;
        // Passing false for attachToRoot lets the RecyclerView attach the row itself while the
        // parent's layout parameters still apply.
        View item = LayoutInflater.from(activity).inflate(layoutResourceId, parent, false);
        return item;
    }
}
