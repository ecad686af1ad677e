/*
 * Inflates a message row through the inherited inflateItem and wraps it in a
 * WhatsAppSystemMsgViewHolder, passing the sent flag, activity and view type through unchanged.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class WhatsAppDisplayHandler extends MessageItemInflater {

    public WhatsAppDisplayHandler() {
    }

    @Override
    public MessageViewHolder createViewHolder(boolean isSent, Activity activity, ViewGroup parent, int viewType) {
        View item = inflateItem(isSent, activity, parent, viewType);
        return new WhatsAppSystemMsgViewHolder(item, activity, isSent, viewType);
    }
}
