/*
 * Binds one chat message row in a RecyclerView. The constructor looks up the views of the inflated
 * layout; sent rows get the failure icon and received rows get the sender avatar and name, so the
 * other side's fields stay null. The adapter then drives the row through the MessageViewHolder
 * methods. bindMessage picks the bubble background from the message's direction, data type, purge
 * flag and status. bindSenderName and bindTimestampAndAvatar fill the header and avatar, and the
 * progress and hide methods toggle the progress bar, media and text, hiding by both visibility and
 * a zero layout size so hidden parts take no space.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.messaging.model.Message2;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.LinkEnabledTextView;

import java.io.File;
import java.text.ParseException;

public class ChatMessageViewHolder extends MessageViewHolder {
    protected LinkEnabledTextView contentView;
    protected TextView dateView;
    /**
     * Looked up only for sent rows; stays null on received rows.
     */
    protected ImageView failedIcon;
    protected TextView senderName;
    protected SimpleDraweeView mmsImage;
    protected RelativeLayout bubble;
    /**
     * senderImage and senderName are looked up only for received rows and stay null on sent rows.
     */
    protected SimpleDraweeView senderImage;
    protected ProgressBar progressBar;
    protected LinearLayout mmsMissingContainer;
    protected ImageView gifIcon;

    public ChatMessageViewHolder(View itemView, Activity context, boolean sent, int messageType) {
        super(itemView, context, sent, messageType);

        // Sent and received rows are inflated from different layouts, so each side looks up only
        // the views its layout has.
        if (sent) {
            failedIcon = (ImageView) itemView.findViewById(R.id.message_sent_failed);
        } else {
            senderImage = (SimpleDraweeView) itemView.findViewById(R.id.sender_image);
            senderName = (TextView) itemView.findViewById(R.id.sender_name);
        }

        mmsMissingContainer = (LinearLayout) itemView.findViewById(R.id.mmsimage_doesnotexist);
        dateView = (TextView) itemView.findViewById(R.id.message_date);
        bubble = (RelativeLayout) itemView.findViewById(R.id.message_bubble);

        contentView = new LinkEnabledTextView(context.getApplicationContext(), null);
        contentView = (LinkEnabledTextView) itemView.findViewById(R.id.message_content);
        mmsImage = (SimpleDraweeView) itemView.findViewById(R.id.mmsImageView);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        gifIcon = (ImageView) itemView.findViewById(R.id.gifIcon);
    }
    void setContentAlpha(float alpha) {
        contentView.setAlpha(alpha);
    }

    @Override
    public void showProgress(){
        // Indeterminate mode is set here and also reached from setProgressValue(0), so zero
        // progress shows the spinner rather than an empty bar.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        // bringToFront raises the bar to the top of its parent's drawing order so it is not
        // covered by the image or the text.
        progressBar.bringToFront();
    }

    @Override
    public void hideProgress(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * progress is a fraction from 0 to 1. Zero switches to indeterminate; other values scale to
     * 0..100 rounding up, e.g. 0.421 gives 43.
     */
    @Override
    public void setProgressValue(float progress){
        if(progress == 0) {
            showProgress();
        }else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            // The max is set on every call so the scaled value below is always measured against
            // 100.
            progressBar.setMax(100);
            progressBar.setProgress((int) Math.ceil(progressBar.getMax() * progress));
            progressBar.bringToFront();
        }
    }
    @Override
    public void setMediaHidden(boolean hidden) {
        // When hidden, the image is made invisible and shrunk to 0x0 so it takes no space. When
        // shown, the box is set to the fixed maximum dimensions rather than the image's own size.
        mmsImage.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        if(hidden)
            setMmsImageSize(0, 0);
        else
            setMmsImageSize(getImageMaxWidth(), getImageMaxHeight());
    }

    @Override
    public void setContentHidden(boolean hidden) {
        contentView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // The cast requires the text view's parent to be a RelativeLayout; any other parent type
        // throws ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        if(hidden) {
            layoutParams.width = 0;
            layoutParams.height = 0;
        }else{
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        contentView.setLayoutParams(layoutParams);
        contentView.requestLayout();
    }

    public int getImageMaxHeight() {
        // activityRef is a weak reference, so this must be called while the activity is still
        // alive; otherwise get() returns null.
        return activityRef.get().getResources().getDimensionPixelSize(R.dimen.message_image_max_height);
    }

    public int getImageMaxWidth() {
        return activityRef.get().getResources().getDimensionPixelSize(R.dimen.message_image_max_width);
    }


    /**
     * Passing true makes the missing-attachment container invisible and 0x0; passing false shows
     * it at wrap-content size.
     */
    public void setMmsMissingVisible(boolean missingAttachmentVisibility) {
        mmsMissingContainer.setVisibility(missingAttachmentVisibility ? View.INVISIBLE : View.VISIBLE);
        mmsMissingContainer.getLayoutParams().width =
                missingAttachmentVisibility ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT;
        mmsMissingContainer.getLayoutParams().height =
                missingAttachmentVisibility ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT;
        mmsMissingContainer.requestLayout();
    }

    public void setMmsImageSize(int width, int height) {
        mmsImage.getLayoutParams().width = width;
        mmsImage.getLayoutParams().height = height;
        // Only the layout params are mutated, so requestLayout is needed for the new size to take
        // effect.
        mmsImage.requestLayout();
    }

    @Override
    public void bindMessage(Message2 message) {
        super.bindMessage(message);
        // Received rows are checked in this order: direction 3, then data type 0 or 1, then purge
        // flag 1 (background resource 0 clears the background), then all others. For example,
        // direction 1, data type 2 and purge 0 gets incoming_mms.
        if(!isSent()){
            if(message.getDirection() == 3){
                bubble.setBackgroundResource(R.drawable.sys_gen);
            }else if(message.getDataType() == 1L
            || message.getDataType() == 0L){
                //show Incoming Bubble
                bubble.setBackgroundResource(R.drawable.incoming);
            }
            else if(message.getInPurgePeriod() == 1){
                bubble.setBackgroundResource(0);
            }
            else{
                //show Incoming Bubble
                bubble.setBackgroundResource(R.drawable.incoming_mms);
            }
        }else {
            // The failure icon is shown only for status 2, and it is hidden otherwise so a
            // recycled row does not keep it.
            if (message.getStatus() == 2L) {
                failedIcon.setVisibility(View.VISIBLE);
            } else {
                failedIcon.setVisibility(View.GONE);
            }

            if (message.getStatus() == 2L) {
                // For a failed row whose data type is not 1, getLocalExtras is treated as a file
                // path. If that file exists, the bubble gets the error background; if it doesn't,
                // the background is cleared.
                if(message.getDataType() != 1L){
                    File f = new File(message.getLocalExtras());
                    if(f.exists()){
                        bubble.setBackgroundResource(R.drawable.error_not_sent);
                    }else{
                        if (message.getStatus() == 2L) {
                            bubble.setBackgroundResource(0);
                        }else{
                            bubble.setBackgroundResource(R.drawable.outgoing);
                        }
                    }
                }else{
                    bubble.setBackgroundResource(R.drawable.outgoing);
                }
                // The click handler reads the listener when clicked, so a listener set later
                // through setListener is still the one called.
                failedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onExpand();
                        }
                    }
                });
            } else {
                // Sent rows that did not fail: data type 1 gets the outgoing bubble, purge flag 1
                // clears the background, and any other value uses the same incoming_mms drawable
                // as received media.
                if(message.getDataType() == 1L){
                    bubble.setBackgroundResource(R.drawable.outgoing);
                }
                else if(message.getInPurgePeriod() == 1){
                    bubble.setBackgroundResource(0);
                }
                else {
                    bubble.setBackgroundResource(R.drawable.incoming_mms);
                }
            }
        }
    }

    @Override
    public void bindSenderName(boolean showSender, boolean isGroupMessage, int color, String senderNameFromRecipientAdapter) {
        // Sent rows have no sender name view, so nothing is done for them.
        if (!isSent()) {
            if (isGroupMessage && showSender) {
                senderName.setVisibility(View.VISIBLE);
                senderName.setTextColor(color);
                // A null name leaves whatever text the view already held.
                if (senderNameFromRecipientAdapter != null) {
                    senderName.setText(senderNameFromRecipientAdapter);
                }
            } else {
                senderName.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindTimestampAndAvatar(boolean showTimestamp, boolean showAvatar,Message2 message) {
        // formatShortDate can throw ParseException. Because the catch is outside both blocks, a
        // bad date skips the visibility update and the whole avatar binding.
        try {
            if(dateView != null) {
                dateView.setText(CallUtil.formatShortDate(message.getCreatedOn()));
                if (showTimestamp) {
                    dateView.setVisibility(View.VISIBLE);
                } else {
                    dateView.setVisibility(View.GONE);
                }
            }
            if(!isSent()) {
                // Sent rows and layouts without an avatar view stop here.
                if(senderImage == null) return;
                if(showAvatar) {
                    // A null or empty profile picture path falls back to the default contact icon.
                    if(TextUtils.isEmpty(message.getProfilePic())) {
                        senderImage.setImageResource(R.drawable.empty_default_contact_icon);
                    } else {
                        try {
                            File profilePicFile = new File(message.getProfilePic());
                            if (profilePicFile.exists()) {
                                // The file is decoded with resizing to the message image max
                                // dimensions, which limits memory for large pictures.
                                ImageRequest imageRequest = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.fromFile(profilePicFile))
                                        .setResizeOptions(new ResizeOptions(getImageMaxWidth(), getImageMaxHeight()))
                                        .build();
                                DraweeController controller =
                                        Fresco.newDraweeControllerBuilder()
                                                .setOldController(senderImage.getController())
                                                .setImageRequest(imageRequest)
                                                .build();

                                senderImage.setController(controller);
                            } else {
                                senderImage.setImageResource(R.drawable.empty_default_contact_icon);
                            }
                        }catch (Exception ex) {
                            senderImage.setImageResource(R.drawable.empty_default_contact_icon);
                        }
                    }
                    // The avatar is visible only together with the timestamp. Otherwise it is
                    // INVISIBLE, which keeps its space, while showAvatar false uses GONE, which
                    // collapses it.
                    if(showTimestamp) {
                        senderImage.setVisibility(View.VISIBLE);
                    }else {
                        senderImage.setVisibility(View.INVISIBLE);
                    }
                }else {
                    senderImage.setVisibility(View.GONE);
                }

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
