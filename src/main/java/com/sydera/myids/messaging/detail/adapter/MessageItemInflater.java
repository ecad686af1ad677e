/*
 * Inflates the row layout for one message and leaves the MessageViewFactory methods to subclasses.
 * Sent rows always use the sent layout whatever their type; received rows of type 4 use the
 * system-message layout, and all others use the inbox layout.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydera.multilineforintune.R;

public abstract class MessageItemInflater implements MessageViewFactory {

    protected View inflateItem(boolean isSent, Activity context, ViewGroup parent, int messageType) {

        View layout = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        if (isSent) {
            // The parent is passed without attaching, so layout params resolve against it while
            // the RecyclerView adds the view itself.
            layout = inflater.inflate(R.layout.chat_sent_item, parent, false);
        } else if(messageType == 4){
            //show SYSTEM Messages
            layout = inflater.inflate(R.layout.whatsapp_chat_inbox_system_message_item, parent, false);
        }
        else {
            layout = inflater.inflate(R.layout.chat_inbox_item, parent, false);
        }

        return layout;
    }
}
