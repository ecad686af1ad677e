/*
 * Wraps the view from the inherited inflateItem in a ReceivedMessageViewHolder, passing both the
 * same direction flag and type; MessageDetailAdapter registers it for types 0 and 1.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ReceivedMessageFactory extends MessageItemInflater {

    @Override
    public MessageViewHolder createViewHolder(boolean isSent, Activity context, ViewGroup parent, int viewType) {
        View view = inflateItem(isSent, context, parent, viewType);
        return new ReceivedMessageViewHolder(view, context, isSent, viewType);
    }
}
