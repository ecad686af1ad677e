/*
 * Contract for building a MessageViewHolder from a direction flag, host activity, parent and
 * message type.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.view.ViewGroup;

public interface MessageViewFactory {

    MessageViewHolder createViewHolder(boolean isSent, Activity context, ViewGroup parent, int viewType);
}
