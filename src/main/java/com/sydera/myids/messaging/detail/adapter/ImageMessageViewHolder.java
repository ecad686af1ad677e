/*
 * Binds an image chat message into a recycled row by picking one of three displays: hidden media
 * during the purge period, a blank image while the message is queued for download, or the stored
 * file decoded through Fresco with a click-to-download placeholder when the path is empty, the
 * file is missing or loading fails. The result of that choice feeds updateDownloadState, which
 * sets the overlay icon and hides the media on failure. Tap, long-press and icon taps are handed
 * to the shared listener from the base holder.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.log.SecureLog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.attachment.MessageItem;
import com.sydera.myids.messaging.model.Message2;
import com.sydera.myids.messaging.proclet.DownLoadImageJobService;

import java.io.File;

public class ImageMessageViewHolder extends ChatMessageViewHolder {
    private final String tag = "ImageMessageViewHolder";
    public ImageMessageViewHolder(View itemView, Activity activity, boolean isSender, int conversationType) {
        super(itemView,activity,isSender, conversationType);
    }

    @Override
    public void bindMessage(Message2 message) {
        super.bindMessage(message);
        // Content stays hidden for every image message; only the media area and missing-media
        // views change below.
        setContentHidden(true);
        boolean isSuccess = true;
        // In the purge period no listeners are attached, so taps on this row do nothing here.
        if(message.getInPurgePeriod() == 1){
            setMmsMissingVisible(false);
            setMediaHidden(true);
        } else {
            setMmsMissingVisible(true);
            setMediaHidden(false);
            int maxImageWidth = getImageMaxWidth();
            int maxImageHeight = getImageMaxHeight();

            // Mark the message as downloading if it is still waiting in the download queue
            try {
                // The pending-queue check is skipped once the message already carries state 1111,
                // so the queue is searched at most until it is marked.
                if (message.getState() != 1111){
                    if(DownLoadImageJobService.getPendingCount() > 0)
                        if(DownLoadImageJobService.getPendingQueue() != null) {
                            MessageItem messageItem = new MessageItem();
                            // Only timestamp is filled, with the message id, to serve as the
                            // lookup key against items in the pending queue.
                            messageItem.timestamp = message.getMessageId();
                            if (DownLoadImageJobService.getPendingQueue().contains(messageItem)) {
                                message.setState(1111);
                            }
                        }
                }
            } catch (Exception e) {
                // A failing queue lookup is only logged; binding continues with the state the
                // message already had.
                SecureLog.error(tag, ""+e.getMessage());
            }

            if (message.getState() == 1111){
                // Clearing the resource drops any picture left from a previous binding of this
                // recycled view, and updateDownloadState is not called in this case.
                mmsImage.setImageResource(0);
            } else {
                if (!TextUtils.isEmpty(message.getLocalExtras())) {
                    try {
                        File mediaFile = new File(message.getLocalExtras());
                        if (!mediaFile.exists()) {
                            mmsImage.setImageResource(com.sydera.multilineforintune.R.drawable.click_to_download);
                            isSuccess = false;
                        } else {
                            try {
                                Uri fileUri = Uri.fromFile(mediaFile);
                                ImageDecodeOptionsBuilder configBuilder = new ImageDecodeOptionsBuilder();
                                // Decoding as a static image means an animated file shows a single
                                // frame here.
                                configBuilder.setForceStaticImage(true);
                                ImageDecodeOptions config = new ImageDecodeOptions(configBuilder);
                                // Decoding is downsampled toward the bubble's maximum size, which
                                // limits memory for large photos.
                                ResizeOptions resizeOptions = new ResizeOptions(maxImageWidth, maxImageHeight);
                                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(fileUri)
                                        .setImageDecodeOptions(config)
                                        .setResizeOptions(resizeOptions)
                                        .setLocalThumbnailPreviewsEnabled(true)
                                        .build();
                                PipelineDraweeControllerBuilder imageFetcher = Fresco.newDraweeControllerBuilder();
                                DraweeController imageController = imageFetcher
                                        .setOldController(mmsImage.getController())
                                        .setImageRequest(imageRequest)
                                        .build();
                                mmsImage.setController(imageController);
                            } catch (Exception e) {
                                SecureLog.error(tag, ""+e.getMessage());
                                isSuccess = false;
                                // Any failure while building the request falls back to the same
                                // placeholder as a missing file and marks the load as failed.
                                mmsImage.setImageResource(com.sydera.multilineforintune.R.drawable.click_to_download);
                            }
                        }
                    } catch (Exception e) {
                        isSuccess = false;
                        mmsImage.setImageResource(com.sydera.multilineforintune.R.drawable.click_to_download);
                    }
                } else {
                    isSuccess = false;
                    mmsImage.setImageResource(com.sydera.multilineforintune.R.drawable.click_to_download);
                }
                // Runs after every branch above, so isSuccess is false exactly when the
                // placeholder was set.
                updateDownloadState(message, isSuccess);
            }
            mmsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onMessageOpen();
                    }
                }
            });
            // The bubble shown in place of a hidden (not yet downloaded) picture takes its tap.
            bubble.setOnClickListener(v -> mmsImage.performClick());

            gifIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onStop();
                    }
                }
            });
            mmsImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onPlay();
                    }
                    // Returning true consumes the long press so the regular click listener does
                    // not also fire.
                    return true;
                }
            });
        }
    }

    /**
     * Shows the overlay icon only for data type 3 with a successful load; on failure it decides
     * whether the media area stays visible.
     */
    private void updateDownloadState(Message2 message, boolean success) {
        SecureLog.info(tag,"Image data type" +message.getDataType());
        if(message.getDataType() == 3L && success){
            gifIcon.setVisibility(View.VISIBLE);
        } else{
            gifIcon.setVisibility(View.GONE);
        }
        if (!success) {
            if (message.getInPurgePeriod() == 1) {
                setMediaHidden(true);
                setMmsMissingVisible(false);
            } else {
                // With NCM enabled and a status other than 2, the early return leaves the
                // placeholder image and the missing-media view visible.
                if (MyIDsApplication.getMainConfig().getSettings().isNcmEnabled() && message.getStatus() != 2L) {
                    return;
                }
                setMediaHidden(true);
            }
            // Reached for both failure branches, so the missing-media view is hidden whenever the
            // media area was hidden.
            setMmsMissingVisible(false);
        }
    }
}
