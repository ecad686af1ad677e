/*
 * Binds a system-style message row. It shows the row's date and linkified body, then uses the
 * message's system type, its pinned and deleted flags and its adapter position to decide whether a
 * resend link or a pair of yes/no buttons appears, and which bubble background is drawn. Views are
 * looked up once in the constructor. Taps on the link and buttons go to the inherited listener,
 * but only when it is non-null. Each branch of bindMessage sets the visibility of every control it
 * touches, so a reused holder keeps nothing from the message it showed before.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.Message2;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.LinkEnabledTextView;

import java.text.ParseException;

public class WhatsAppSystemMsgViewHolder extends MessageViewHolder {
    private final String TAG = "WhatsAppSystemMsgViewHolder";

    /*VIews*/
    protected RelativeLayout bubbleLayout;
    private TextView resendOptinView;
    protected LinkEnabledTextView contentView;
    protected TextView dateView;
    private ImageView infoIcon;
    private TextView noButton, yesButton;
    private LinearLayout actionButtonsLayout;

    public WhatsAppSystemMsgViewHolder(View view, Activity activity, boolean isSent, int viewType) {
        super(view, activity, isSent, viewType);
        dateView = (TextView) view.findViewById(R.id.message_date);
        contentView = new LinkEnabledTextView(activity.getApplicationContext(), null);
        contentView = (LinkEnabledTextView) view.findViewById(R.id.message_content);
        resendOptinView = (TextView) view.findViewById(R.id.resend_optin_request);

        bubbleLayout = (RelativeLayout) view.findViewById(R.id.message_bubble);
        infoIcon = (ImageView) view.findViewById(R.id.whatsappInfoIcon);
        actionButtonsLayout = (LinearLayout) view.findViewById(R.id.action_buttons_yes_or_no);
        noButton = (TextView) view.findViewById(R.id.send_normal_message_no);
        yesButton = (TextView) view.findViewById(R.id.send_normal_message_yes);

        // A tap first checks connectivity. When offline, it shows a toast over the current
        // activity and leaves the link active. When online, it disables the link before calling
        // listener.onPause, so a second tap does nothing until bindMessage enables it again.
        resendOptinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    boolean isReachable = ConnectivityReceiver.isConnected(v.getContext());
                    if (!isReachable) {
                        Toast.makeText(MyIDsApplication.getCurrentActivity(), R.string.please_verify_internet_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        v.setEnabled(false);
                        v.setClickable(false);
                        listener.onPause();
                    }
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCallback();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSpeakerToggle();
            }
        });

    }

    @Override
    public void bindMessage(Message2 message) {
        super.bindMessage(message);
        // setMediaHidden and setContentHidden are empty in this class, so these two calls leave
        // the inflated layout's visibility as it is.
        setMediaHidden(true);
        setContentHidden(false);
        boolean pinned = false;
        if (dateView != null) {
            // A message id of Long.MAX_VALUE hides the date, and the same check further down picks
            // the alternate bubble and icon.
            if (message.getMessageId() == Long.MAX_VALUE) {
                dateView.setVisibility(View.GONE);
            } else {
                dateView.setVisibility(View.VISIBLE);
                // If the creation time fails to parse, the stack trace is printed and the date
                // view keeps whatever text it held before.
                try {
                    dateView.setText(CallUtil.formatShortDate(message.getCreatedOn()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        String text = message.getBody();
        long whichType = message.getMessageId();
        linkifyText(contentView, whichType, text);
        int value = message.getSystemType();
        // System type 16 shows the resend link only for a message that is both deleted and pinned.
        // The link is re-enabled here because its click handler disables it and holders are
        // reused.
        if (value == 16) {
            if (message.isDeleted() && message.isPinned()) {
                pinned = true;
                resendOptinView.setEnabled(true);
                resendOptinView.setClickable(true);
                resendOptinView.setVisibility(View.VISIBLE);
                actionButtonsLayout.setVisibility(View.GONE);
            } else {
                pinned = false;
                resendOptinView.setVisibility(View.GONE);
                actionButtonsLayout.setVisibility(View.GONE);
            }
        } else if (value == 26) {
            // System type 26 shows the yes/no buttons only when the message is pinned, not deleted
            // and bound at adapter position 0. Failing any one of these hides them, e.g. a pinned
            // message at position 3 gets no buttons.
            if (message.isDeleted() || getAdapterPosition() != 0 || !message.isPinned()) {
                pinned = false;
                resendOptinView.setVisibility(View.GONE);
                actionButtonsLayout.setVisibility(View.GONE);
            } else {
                pinned = true;
                resendOptinView.setVisibility(View.GONE);
                actionButtonsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            pinned = false;
            resendOptinView.setVisibility(View.GONE);
            actionButtonsLayout.setVisibility(View.GONE);
        }
        // The pinned flag set above picks the flat bubble variant. For example, a pinned type 16
        // message with id Long.MAX_VALUE gets the orange flat bubble, while an unpinned message
        // with an ordinary id gets the plain chat bubble.
        if (message.getMessageId() == Long.MAX_VALUE) {
            bubbleLayout.setBackgroundResource(pinned ? R.drawable.whatsapp_flat_bubble_orange : R.drawable.sys_gen);
            infoIcon.setImageResource(R.drawable.voicemail_greeting_icon);
        } else {
            bubbleLayout.setBackgroundResource(pinned ? R.drawable.whatsapp_flat_bubble : R.drawable.whatsapp_chatbubble);
            infoIcon.setImageResource(R.drawable.whatsapp_info_icon);
        }
    }

    /**
     * The sender name, timestamp/avatar and progress hooks of the base holder are left empty here,
     * so calling them changes nothing in this row.
     */
    @Override
    public void bindSenderName(boolean isIncoming, boolean isGroupChat, int colorId, String senderName) {

    }

    @Override
    public void bindTimestampAndAvatar(boolean showTimestamp, boolean showAvatar, Message2 message) {

    }

    @Override
    public void setContentHidden(boolean gone) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void setProgressValue(float percent) {
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void setMediaHidden(boolean isHidden) {
    }

}
