/*
 * Text-message holder: after the base bind, it hides the media area, shows the content area,
 * linkifies the message body into contentView and attaches a long-click handler to the bubble that
 * carries the message id and body.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.view.View;

import com.sydera.myids.messaging.model.Message2;

public class ReceivedMessageViewHolder extends ChatMessageViewHolder{

    public ReceivedMessageViewHolder(View itemView, Activity context, boolean isSent, int mType) {
        super(itemView, context, isSent, mType);
    }

    @Override
    public void bindMessage(Message2 message) {
        super.bindMessage(message);
        setMediaHidden(true);
        setContentHidden(false);
        linkifyText(contentView, message.getMessageId(), message.getBody());
        bindLongClick(bubble, message.getMessageId(), message.getBody());

    }


}
