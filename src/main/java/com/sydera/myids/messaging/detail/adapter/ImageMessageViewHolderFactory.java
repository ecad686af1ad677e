/*
 * Creates image message rows by inflating the layout through the base inflater and wrapping it in
 * an ImageMessageViewHolder with the same sender and conversation settings.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ImageMessageViewHolderFactory extends MessageItemInflater {



    @Override
    public MessageViewHolder createViewHolder(boolean isSender, Activity context, ViewGroup parent, int conversationType) {
        View view=inflateItem(isSender, context,parent, conversationType);
        return new ImageMessageViewHolder(view,context,isSender, conversationType);
    }
}
