/*
 * Backs the message detail list with an ArrayList of Message2 rows, turning each row's direction
 * and data type into a view type that selects one of the registered MessageViewFactory instances.
 * Binding attaches a VoicemailPlaybackListener whose callbacks open previews, copy and delete
 * dialogs, downloads and WhatsApp actions, and sender names are resolved from the RecipientContact
 * list given to setThreads. A scroll listener asks pagingListener for more rows, which arrive
 * through appendMessages, while prependMessage, updateMessage and the delete methods keep the list
 * and the RecyclerView notifications in step. A single GIF animation is tracked at a time through
 * currentAnimation and animatingPosition.
 */
package com.sydera.myids.messaging.detail.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.log.SecureLog;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMClipboard;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.ThreadListener;
import com.sydera.myids.messaging.attachment.MessageItem;
import com.sydera.myids.messaging.voicemail.listeners.VoicemailDeleteListener;
import com.sydera.myids.messaging.voicemail.listeners.VoicemailPlaybackListener;
import com.sydera.myids.messaging.model.Message2;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.api.MessageStatus;
import com.sydera.myids.messaging.picturemessage.main.PreviewImageActivity;
import com.sydera.myids.messaging.proclet.DownLoadImageJobService;
import com.sydera.myids.messaging.proclet.WhatsAppThreadHandler;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ClipboardHelper;
import com.sydera.myids.ui.util.MessageUtils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Message Detail Adapter
 * The adapter, which handles message views in the Message details screen
 * <p>
 * It will handle Messages with a viewType depending on the messageType
 * Additionally these VIEW_TYPES are also dependent if the message was sent or received
 **/
public class MessageDetailAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    /**
     * Direction multipliers for view types: a sent message with data type 2 gets 2 * 1000 + 2 =
     * 2002 and a received one gets 1002, and onCreateViewHolder splits the number back apart.
     */
    private static final int SENT_VIEW_TYPE = 2;
    private static final int RECEIVED_VIEW_TYPE = 1;
    private static final int VIEW_TYPE_OFFSET = 1000;

    private final String logTag = "MessageDetailAdapter";

    /**
     * Slack, in rows, added to the last visible position when the scroll listener tests whether to
     * request another page.
     */
    private int loadMoreThreshold = 100;
    /**
     * Refreshed on every scroll event from the layout manager, together with lastVisiblePosition.
     */
    private int firstVisiblePosition;
    /**
     * Set to true just before a page is requested, so later scroll events ask for nothing until
     * setLoading(false) clears it.
     */
    private boolean loading;
    /**
     * Set by appendMessages when a batch comes back null or empty; once true, scrolling requests
     * no more pages.
     */
    private boolean reachedEnd;
    /**
     * Maps a message data type, 0 to 4 as registered in the constructor, to the factory that
     * builds its holder.
     */
    private Map<Integer, MessageViewFactory> viewFactories;
    /**
     * New messages enter at index 0 through prependMessage; paged batches are added at the end by
     * appendMessages.
     */
    private ArrayList<Message2> messages = new ArrayList<>();
    /**
     * Used for sender names, the WhatsApp opt-in fetch and fallback phone numbers; index 0 is read
     * by onSpeakerToggle and downloadImage.
     */
    private ArrayList<RecipientContact> threads;
    private boolean showSenderName;
    private boolean selectionEnabled;
    private TypedArray recipientColors;
    private VoicemailDeleteListener pagingListener;
    private com.facebook.drawee.controller.ControllerListener gifListener;
    /**
     * Last animation handed to gifListener; stopGifIfPlaying stops it and clears it when its row
     * is still in range.
     */
    private Animatable currentAnimation;
    /**
     * Adapter position of the row whose GIF is playing, or -1 when none is tracked.
     */
    private int animatingPosition;
    private long threadId;
    private Activity activity;
    private LinearLayoutManager layoutManager;
    private boolean hasLoadedMessages = false;
    private int chatType;
    private int lastVisiblePosition = 0;

    {
        // Runs before the constructor body, so the GIF state is ready before any scroll event can
        // reach stopGifIfPlaying.
        animatingPosition = -1;
        // Fresco calls this once the image is set; because startGifAnimation builds controllers
        // with auto-play off, this callback starts the animation, or stops it if it is already
        // running, and remembers it.
        gifListener = new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
            @Override
            public void onFinalImageSet(final String id, @Nullable final com.facebook.imagepipeline.image.ImageInfo imageInfo, @Nullable Animatable animatable) {
                if (animatable != null) {
                    if (animatable.isRunning()) {
                        animatable.stop();
                    } else {
                        animatable.start();
                    }
                    currentAnimation = animatable;
                }
            }
        };
    }

    public MessageDetailAdapter(Activity activity, RecyclerView recyclerView, long threadId, int chatType) {
        setActivity(activity);
        viewFactories = new HashMap<>();
        this.threadId = threadId;
        this.chatType = chatType;
        // Keys 0 and 1 share one ReceivedMessageFactory, 2 and 3 share one image factory, and 4
        // uses the WhatsApp handler; these keys match the data type part of getItemViewType.
        final ReceivedMessageFactory receivedMessageFactory = new ReceivedMessageFactory();
        registerViewFactory(0, receivedMessageFactory);
        registerViewFactory(1, receivedMessageFactory);
        final ImageMessageViewHolderFactory messageViewHolderFactory = new ImageMessageViewHolderFactory();
        registerViewFactory(2, messageViewHolderFactory);
        registerViewFactory(3, messageViewHolderFactory);
        final WhatsAppDisplayHandler whatsAppDisplayHandler = new WhatsAppDisplayHandler();
        registerViewFactory(4, whatsAppDisplayHandler);

        if (activity != null) {
            // Without an activity the colors stay null and onBindViewHolder falls back to black
            // for sender names.
            recipientColors = activity.getResources().obtainTypedArray(R.array.chat_recipient_color);
        }

        // Paging and the animator change below happen only with a LinearLayoutManager. Otherwise
        // layoutManager stays null, yet prependMessage still reads it.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Any scroll halts a running GIF; passing null keeps the position recorded by
                    // startGifAnimation.
                    stopGifIfPlaying(null);
                    try {
                        final MessageDetailAdapter adapter = MessageDetailAdapter.this;
                        adapter.firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        adapter.lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                        // Example: with the first visible row at 3 and the last at 10, 3 <= 10 +
                        // 100 holds, so a page is requested unless one has already loaded, one is
                        // loading or the end was reached; a first visible row of 0 never triggers
                        // a request.
                        if (!adapter.getHasLoadedMessages() && !adapter.getLoading() && adapter.firstVisiblePosition > 0 &&
                                adapter.firstVisiblePosition <= (adapter.lastVisiblePosition + adapter.loadMoreThreshold)) {
                            if (adapter.pagingListener != null && !adapter.getReachedEnd()) {
                                // The flag is set before the listener runs so that scroll events
                                // fired while the page loads do not request it again.
                                adapter.setLoading(true);
                                adapter.pagingListener.onCallClick();
                            }
                        }
                    } catch (Exception e) {
                        SecureLog.error(logTag, "onScrolled : " + e.getMessage());
                    }
                }
            });

            // Turning off change animations makes notifyItemChanged, used for download progress
            // and GIF stops, rebind the row in place without a cross-fade.
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
        }
    }

    /**
     * Both the lower and the upper bound are checked.
     */
    private boolean isValidPosition(int position) {
        // Listener callbacks pass holder.getAdapterPosition(), which is RecyclerView.NO_POSITION
        // (-1) when the holder has no current position, so the lower bound matters as much as the
        // upper.
        if (position >= 0 && position < getMessages().size())
            return true;

        return false;
    }


    /**
     * Requests a WhatsApp opt-in for the thread's contacts; on success the row at position,
     * captured when the user tapped, is removed, and on failure a dialog explains why.
     */
    private void sendWhatsAppOptIn(final int position) {
        WhatsAppThreadHandler handler = new WhatsAppThreadHandler();
        handler.setListener(new ThreadListener() {
            @Override
            public void onThreadEvent(MessageStatus status) {
                if (status != null) {
                    if (status.isSent()) {
                        SecureLog.infoStrict(logTag, "WhatsAppThreadHandler : longThreadId " + status.getTimestamp());
                        // Rows may have been removed since the tap, so the stored position is
                        // checked against the current size first.
                        if (position < messages.size()) {
                            messages.remove(position);
                            MessageDetailAdapter.this.notifyItemRemoved(position);
                        }
                    } else {
                        // An attempt count equal to WhatsAppThreadHandler.EXPECTED_CODE selects
                        // the message about the contact chatting with another user; any other
                        // failure shows the generic error.
                        showInfoDialog((status.getAttempts() == WhatsAppThreadHandler.EXPECTED_CODE)
                                ? R.string.whatsapp_contact_chatting_withother_user : R.string.something_went_wrong);
                    }
                }
            }
        });

        // With no contacts nothing is fetched and the listener is never called.
        if (threads != null && threads.size() > 0)
            handler.setThreadsAndFetch(threads);
    }

    private void registerViewFactory(int itemType, MessageViewFactory messageViewFactory) {
        viewFactories.put(itemType, messageViewFactory);
    }

    /**
     * Shows a non-cancelable dialog under the opt-in header; its OK button only closes it.
     */
    private void showInfoDialog(int message) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.send_opt_in_header)).setMessage(getActivity().getString(message))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loads the GIF file named by the message's local extras into the holder's image view, with
     * auto-play off so gifListener decides whether to start it.
     */
    private void startGifAnimation(MessageViewHolder holder) {
        SecureLog.info(logTag, "startAnimOfGif");
        final ImageMessageViewHolder mHolder = (ImageMessageViewHolder) holder;
        // The holder must be an ImageMessageViewHolder, since the cast comes first; a holder with
        // no valid position is skipped.
        if (mHolder != null && isValidPosition(holder.getAdapterPosition())) {
            Message2 message = getMessages().get(holder.getAdapterPosition());
            File fileGif = new File(message.getLocalExtras());
            SecureLog.infoStrict(logTag, "fileImage : " + fileGif);
            if (fileGif.exists()) {
                if (gifListener != null) {
                    // Recorded before the controller is set so that stopGifIfPlaying can rebind
                    // this row later.
                    animatingPosition = holder.getAdapterPosition();
                    Uri uri = Uri.fromFile(fileGif);
                    com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(false).setControllerListener(gifListener).build();
                    mHolder.mmsImage.setController(controller);
                }
            }
        }
    }

    /**
     * Stops the tracked animation if it is running and returns true; when a holder is given, its
     * current position replaces the recorded one, and the row is rebound only if that position is
     * still in the list.
     */
    private boolean stopGifIfPlaying(MessageViewHolder holder) {
        if (currentAnimation != null && currentAnimation.isRunning()) {
            try {
                currentAnimation.stop();
                if (holder != null)
                    animatingPosition = holder.getAdapterPosition();
                // Only a valid position clears currentAnimation and triggers notifyItemChanged;
                // either way the recorded position resets to -1.
                if (isValidPosition(animatingPosition)) {
                    currentAnimation = null;
                    MessageDetailAdapter.this.notifyItemChanged(animatingPosition);
                }
                animatingPosition = -1;
                return true;
            } catch (Exception e) {
                SecureLog.error(logTag, "stopIfGifIsPlaying : " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns null for a type with no registered factory.
     */
    private MessageViewFactory getViewFactory(int type) {
        return viewFactories.get(type);
    }

    /**
     * The file path is copied as plain text, not the image data. An empty or null path copies
     * nothing. The copy goes through MAMClipboard so the Valritor clipboard policy applies.
     */
    private void copyImageToClipboard(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            ClipData clip = ClipData.newPlainText("Image Copy", filePath);
            ClipboardManager clipboard = ClipboardHelper.getClipboardManager(MyIDsApplication.getContext());
            MAMClipboard.setPrimaryClip(clipboard, clip);
        }
    }

    /**
     * Copies the message text as plain text through MAMClipboard; empty or null text copies
     * nothing.
     */
    private void copyTextToClipboard(String text) {
        if (!TextUtils.isEmpty(text)) {
            ClipData clip = ClipData.newPlainText("Message Copy", text);
            ClipboardManager clipboard = ClipboardHelper.getClipboardManager(MyIDsApplication.getContext());
            MAMClipboard.setPrimaryClip(clipboard, clip);
        }
    }

    /**
     * Asks for confirmation, then on Yes deletes the record from storage and removes its row;
     * isDeletePicture only switches the prompt text.
     */
    private void deleteMessage(final long messageId, final boolean isDeletePicture) {
        AlertDialog.Builder alertDialogBuilder = new MAMAlertDialogBuilder(getActivity());
        alertDialogBuilder.setMessage(!isDeletePicture ? R.string.delete_message : R.string.delete_picture_msg);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(
                        R.string.yes_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ids of 0 or below skip the database work, so the dialog closes
                                // with nothing deleted.
                                if (messageId > 0) {
                                    final MessageRecord messageToDelete = new MessageRecord();
                                    try {
                                        if (messageToDelete.loadById(messageId)) {
                                            messageToDelete.deleteById(messageToDelete.getId());

                                            // The row is located by comparing the loaded record's
                                            // id with each message id; -1 means it is not in the
                                            // list.
                                            final int position = findPositionOf(messageToDelete);

                                            // Removing the last message leaves the thread to the listener
                                            if (getMessages().size() == 1 && pagingListener != null) {
                                                pagingListener.onDelete();
                                                // Returning here leaves the row in the list;
                                                // pagingListener.onDelete takes over.
                                                return;
                                            }
                                            if (position >= 0 && getMessages().size() > 0) {
                                                getMessages().remove(position);
                                                MessageDetailAdapter.this.notifyItemRemoved(position);
                                                // Rows from the removed index to the end are rebound
                                                // so each shows current data after the shift.
                                                MessageDetailAdapter.this.notifyItemRangeChanged(position, getMessages().size());
                                            }
                                        }

                                    } catch (Exception e) {
                                        SecureLog.error(logTag, "Message delete " + e.getMessage());
                                    } finally {
                                        // The record is closed even when loading or deleting
                                        // throws.
                                        messageToDelete.close();
                                    }
                                }
                            }
                        })
                .setNegativeButton(
                        R.string.no_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Cancelable notice about offline SMS failures; OK cancels the dialog.
     */
    private void showOfflineSmsError() {
        AlertDialog.Builder alertDialogBuilder = new MAMAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.offline_sms_error_notification_title)
                .setMessage(R.string.offline_sms_error_notification_content)
                .setCancelable(true)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Lists Copy, plus Delete when chatType is 0; choosing Copy copies the text and any other
     * choice opens the delete confirmation for messageId.
     */
    private void showMessageOptionsDialog(final long messageId, final String message) {
        final AlertDialog.Builder builderSingle = new MAMAlertDialogBuilder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        arrayAdapter.add(getActivity().getResources().getString(R.string.copy));

        if (chatType == 0) {
            arrayAdapter.add(getActivity().getResources().getString(R.string.delete));
        }

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String strName = arrayAdapter.getItem(which);
                // The choice is found by comparing the tapped label with the Copy string, so
                // Delete is reached only as the non-Copy item.
                if (strName.equalsIgnoreCase(getActivity().getResources().getString(R.string.copy)))
                    copyTextToClipboard(message);
                else
                    deleteMessage(messageId, false);
            }
        });

        builderSingle.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        builderSingle.show();
    }

    /**
     * Always lists Copy and Delete for an image; Copy copies the file path, and Delete opens the
     * picture delete prompt only when chatType is 0, otherwise doing nothing.
     */
    private void showImageOptionsDialog(final long messageId, final String filePath) {
        final AlertDialog.Builder builderSingle = new MAMAlertDialogBuilder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        arrayAdapter.add(getActivity().getResources().getString(R.string.copy));
        arrayAdapter.add(getActivity().getResources().getString(R.string.delete));

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String strName = arrayAdapter.getItem(which);
                if (strName.equalsIgnoreCase(getActivity().getResources().getString(R.string.copy)))
                    copyImageToClipboard(filePath);
                else {
                    if (chatType == 0)
                        deleteMessage(messageId, true);
                }
            }
        });

        builderSingle.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        builderSingle.show();
    }

    /**
     * Finds the contact whose id equals recipientId and returns its display name, or its E.164
     * number when the name is empty; returns null when threads is unset or nothing matches.
     */
    private String getContactName(long recipientId) {
        if (threads != null) {
            for (RecipientContact recipientContact : threads) {
                if (recipientContact.getId() == recipientId) {
                    if (!TextUtils.isEmpty(recipientContact.getDisplayName()))
                        return recipientContact.getDisplayName();
                    return recipientContact.getE164PhoneNumber();
                }
            }
        }
        return null;
    }

    /**
     * True when the next message exists, has the same direction and recipient, and formats to the
     * same long date; two received messages from one recipient on the same date group together, so
     * only the later-indexed one gets a timestamp and avatar.
     */
    private boolean isSameGroupAsNext(int position) {
        int nextPosition = position + 1;
        if ((messages.size() - 1) >= nextPosition) {

            try {
                if (messages.get(position).getDirection() == messages.get(nextPosition).getDirection()) {
                    if (messages.get(position).getRecipientId() != messages.get(nextPosition).getRecipientId()) {
                        return false;
                    }

                    // Comparing the formatted strings groups by whatever CallUtil.formatLongDate
                    // keeps, not by exact time.
                    String firstMsgDate = CallUtil.formatLongDate(messages.get(position).getCreatedOn());
                    String secondMsgDate = CallUtil.formatLongDate(messages.get(nextPosition).getCreatedOn());

                    if (firstMsgDate.equalsIgnoreCase(secondMsgDate)) {
                        return true;
                    }
                }

            } catch (ParseException e) {
                // A parse failure treats the pair as separate groups.
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean getSelectionEnabled() {
        return selectionEnabled;
    }

    public boolean getLoading() {
        return loading;
    }

    @Override
    @NonNull
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SecureLog.info(logTag, " onCreateViewHolder");
        // The thousands hold the direction, the remainder the message type
        int viewTypeVal = (int) Math.ceil(viewType / VIEW_TYPE_OFFSET);
        // Example: 2003 / 1000 gives 2, so type is 2003 - 2000 = 3 and isSent is true; 1004 gives
        // 1 and type 4, a received message.
        int type = viewType - (viewTypeVal * VIEW_TYPE_OFFSET);
        boolean isSent = viewTypeVal == SENT_VIEW_TYPE;
        SecureLog.info(logTag, " onCreateViewHolder viewType" + viewTypeVal + " messageType " + type + " isSent" + isSent);
        // The type picks the factory registered in the constructor, and isSent is passed through
        // to it.
        MessageViewFactory messageViewFactory = getViewFactory(type);
        return messageViewFactory.createViewHolder(isSent, getActivity(), parent, type);
    }

    /**
     * Opens the stored image in PreviewImageActivity when its local file exists; otherwise, or
     * when no local path is stored, it starts a download. Nothing happens unless
     * MessageUtils.isIdle() is true.
     */
    public void previewImage(int position) {
        if (MessageUtils.isIdle()) {
            if (!isValidPosition(position)) {
                SecureLog.error(logTag, "onPreviewClick : position given not in list size");
                return;
            }

            Message2 message = messages.get(position);
            if (!TextUtils.isEmpty(message.getLocalExtras())) {
                String localURI = message.getLocalExtras();
                SecureLog.infoStrict(logTag, "localURI...:  " + localURI);
                try {
                    File file = new File(localURI);
                    // A path that no longer points to a file is treated like a missing one and
                    // downloaded again.
                    if (file.exists())
                        PreviewImageActivity.start(getActivity(), localURI, message.getMessageId());
                    else
                        downloadImage(position);
                } catch (Exception e) {
                    SecureLog.info(logTag, "" + e.getMessage());
                }
            } else {
                downloadImage(position);
            }
        }
    }


    public void setReachedEnd(boolean reachedEnd) {
        this.reachedEnd = reachedEnd;
    }

    /**
     * Binds content, progress, callbacks, sender name and timestamp grouping for one row;
     * callbacks read holder.getAdapterPosition() at click time rather than the bound position,
     * since rows can shift after binding.
     */
    @Override
    public void onBindViewHolder(@NonNull final MessageViewHolder holder, final int position) {
        Message2 message = getMessages().get(position);
        holder.bindMessage(message);

        // State 1111 is the value downloadImage sets; it shows the progress bar at zero until
        // updateMessage resets the state to 0.
        if (message.getState() == 1111) {
            holder.setProgressValue(0.0f);
        } else
            holder.hideProgress();

        // A fresh listener replaces the previous one on each bind, so a recycled holder acts on
        // its current row.
        holder.setListener(new VoicemailPlaybackListener() {
            @Override
            public void onMessageOpen() {
                stopGifIfPlaying(holder);
                previewImage(holder.getAdapterPosition());
            }

            @Override
            public void onStop() {
                stopGifIfPlaying(holder);
            }

            @Override
            public void onPlay() {
                try {
                    stopGifIfPlaying(holder);
                    if (isValidPosition(holder.getAdapterPosition())) {
                        Message2 m = messages.get(holder.getAdapterPosition());
                        // Image options are offered only when the local file is present.
                        if (!TextUtils.isEmpty(m.getLocalExtras()) && new File(m.getLocalExtras()).exists())
                            showImageOptionsDialog(m.getMessageId(), m.getLocalExtras());
                    }
                } catch (Exception e) {
                    SecureLog.error(logTag, "Exception :" + e.getMessage());
                }
            }

            @Override
            public void onProgress(long messageId, String message) {
                stopGifIfPlaying(holder);
                showMessageOptionsDialog(messageId, message);
            }

            @Override
            public void onSpeakerToggle() {
                SecureLog.infoStrict(logTag, "onWhatsAppReadySendMMLMessage  ");
                // Uses the first thread contact, so threads must be set and non-empty here.
                RecipientContact contact = threads.get(0);
                MessageUtils.sendOrOpenMessage(0, getActivity(), threadId, contact.getDisplayName(), contact.getE164PhoneNumber(), contact.getProfilePic(), -1L, contact.getContactId(), 0);
            }

            @Override
            public void onCallback() {
                SecureLog.infoStrict(logTag, "onWhatsAppNotReadySendMMLMessage  ");
                if (pagingListener != null)
                    pagingListener.onDetailsClick();
            }

            @Override
            public void onPause() {
                SecureLog.infoStrict(logTag, "onWhatsAppSendReOptInRequest  ");
                // Passes the position at tap time, which sendWhatsAppOptIn removes on success.
                sendWhatsAppOptIn(holder.getAdapterPosition());
            }

            @Override
            public void onExpand() {
                stopGifIfPlaying(holder);
                showOfflineSmsError();
            }
        });

        if (showSenderName) {
            final int recipientColor = message.getProfileColor();
            // The color is read from the recipient color array at the message's profile color
            // index, defaulting to 0 if that entry has no color, or black when the array was not
            // loaded.
            final int color = recipientColors != null ? recipientColors.getColor(recipientColor, 0) : Color.BLACK;

            String contactName = getContactName(message.getRecipientId());

            // Unknown recipients fall back to the name, then the number, stored on the message
            // itself.
            if (contactName == null) {
                if (!TextUtils.isEmpty(message.getDisplayName()))
                    contactName = message.getDisplayName();
                else
                    contactName = message.getE164PhoneNumber();
            }

            holder.bindSenderName(true, showSenderName, color, contactName);
        } else {
            holder.bindSenderName(false, showSenderName, 0, null);
        }

        // A row that groups with the next one passes false, so only the last row of a run shows
        // its timestamp and avatar.
        if (isSameGroupAsNext(position))
            holder.bindTimestampAndAvatar(false, showSenderName, message);
        else
            holder.bindTimestampAndAvatar(true, showSenderName, message);


    }

    public void setHasLoadedMessages(boolean hasLoadedMessages) {
        this.hasLoadedMessages = hasLoadedMessages;
    }

    /**
     * A null or empty batch marks the end of paging. The first non-empty batch notifies the whole
     * list; later ones notify only the newly added range. After this sets
     * hasLoadedMessages, the scroll listener requests no further pages until it is cleared.
     */
    public void appendMessages(ArrayList<Message2> items) {
        try {
            if (items != null && items.size() > 0) {
                // An empty list before the batch means a full refresh; otherwise only the inserted
                // range is announced.
                final boolean notifyEntireListChanged = messages.size() == 0 ? true : false;
                messages.addAll(items);
                final int newItemCount = items.size();
                // Holds the index of the last old row: with 20 rows and 10 new ones the list
                // reaches 30, this is 19, and rows 20 to 29 are reported as inserted.
                final int firstVisiblePosition = messages.size() - newItemCount - 1;
                SecureLog.info(logTag, " updateChatMessageListItems onPostExecute   : ");

                if (notifyEntireListChanged) {
                    notifyDataSetChanged();
                } else
                    notifyItemRangeInserted(firstVisiblePosition + 1, newItemCount);

                setHasLoadedMessages(true);
            } else {
                setReachedEnd(true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            SecureLog.error(logTag, "updateChatMessageListItems : " + e.getMessage());
        } catch (Exception e) {
            SecureLog.error(logTag, "updateChatMessageListItems : " + e.getMessage());
        }
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setShowSenderName(boolean showSenderName) {
        this.showSenderName = showSenderName;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setPagingListener(VoicemailDeleteListener pagingListener) {
        this.pagingListener = pagingListener;
    }

    public void setThreads(ArrayList<RecipientContact> threads) {
        this.threads = threads;
        // Every row is rebound so sender names resolve against the new contacts.
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Copies the local path, status, purge period and data type from message onto the existing row
     * and rebinds it; the row keeps its own id and other fields.
     */
    public void updateMessage(int position, Message2 message) {
        if (!isValidPosition(position)) {
            SecureLog.error(logTag, "upDateChatMessage : position given not in list size");
            return;
        }
        if (position <= (messages.size() - 1)) {
            messages.get(position).setLocalExtras(message.getLocalExtras());
            messages.get(position).setStatus(message.getStatus());
            messages.get(position).setInPurgePeriod(message.getInPurgePeriod());
            messages.get(position).setDataType(message.getDataType());
            // Resetting the state from 1111 hides the download progress on the next bind.
            messages.get(position).setState(0);
            // Because getItemViewType reads the data type, a changed type can make the rebind use
            // another factory's holder.
            notifyItemChanged(position);
        }
    }

    /**
     * Puts a new message at index 0 and announces the insertion; when the first visible row is
     * below 5 the whole list is refreshed as well.
     */
    public void prependMessage(Message2 message) {
        messages.add(0, message);
        notifyItemInserted(0);
        if (layoutManager.findFirstVisibleItemPosition() < 5) {
            notifyDataSetChanged();
        }
    }

    /**
     * Requires a connection, otherwise a toast is shown. With a connection and a valid position,
     * the row gets state 1111 and is rebound to show progress, then a MessageItem is queued with
     * DownLoadImageJobService when MessageUtils.isIdle() and the purge period value is 0.
     */
    public void downloadImage(int position) {
        if (ConnectivityReceiver.isConnected(MyIDsApplication.getContext())) {
            if (!isValidPosition(position)) {
                SecureLog.error(logTag, "clickToDownloadImage : position given not in list size");
                return;
            }
            getMessages().get(position).setState(1111);
            notifyItemChanged(position);
            if (MessageUtils.isIdle()) {
                Message2 message = messages.get(position);
                if (message.getInPurgePeriod() == 0) {
                    MessageItem item = new MessageItem();
                    item.threadId = message.getThreadId();
                    item.messageId = message.getMessageId();
                    item.mmsId = message.getServerExtras();
                    item.timestamp = message.getMessageId();
                    // Direction 2 is the same value getItemViewType treats as sent.
                    item.isOutgoing = message.getDirection() == 2;
                    // When the message has no number, the first thread contact's number is used,
                    // which needs threads to be set.
                    item.remoteNumber = TextUtils.isEmpty(message.getE164PhoneNumber()) ? threads.get(0).getE164PhoneNumber() : message.getE164PhoneNumber();
                    SecureLog.infoStrict(logTag, "MMS Data Sent By" + message.getE164PhoneNumber());
                    DownLoadImageJobService.addDownloadTask(item);
                }
            }
        } else {
            Toast.makeText(MyIDsApplication.getCurrentActivity(), "Network Unreachable, please check internet connection", Toast.LENGTH_SHORT).show();
            SecureLog.info(logTag, "There is no network connection , please check n/w connection");
        }
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void deleteMessageById(long messageId) {
        // Removes the first row whose message id matches; an unknown id changes nothing.
        final int position = findPositionById(messageId);

        if (position >= 0 && getMessages().size() > 0) {
            removeMessageAt(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a received message, direction not 2, with data type 4 gives 1 * 1000 + 4 =
        // 1004.
        Message2 message = messages.get(position);
        // The direction picks the thousands block, the data type the offset within it
        int viewType = (message.getDirection() == 2 ? SENT_VIEW_TYPE : RECEIVED_VIEW_TYPE) * VIEW_TYPE_OFFSET + (int) message.getDataType();
        return viewType;
    }

    public Activity getActivity() {
        return activity;
    }


    /**
     * An out-of-range position is caught and logged without notifying the RecyclerView.
     */
    public void removeMessageAt(final int position) {
        try {
            getMessages().remove(position);
            MessageDetailAdapter.this.notifyItemRemoved(position);
        } catch (Exception e) {
            SecureLog.info(logTag, "Exception in deleteMessage : " + e.getMessage());
        }
    }

    public Message2 getLastMessage() {
        // The list must not be empty, since an empty list makes this read index -1.
        return messages.get(getItemCount() - 1);
    }

    public ArrayList<Message2> getMessages() {
        return messages;
    }

    /**
     * Linear scan returning the first matching index, or -1.
     */
    public int findPositionById(long messageId) {
        for (int i = 0; i < getMessages().size(); i++) {
            if (messageId == getMessages().get(i).getMessageId()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A null record matches the first null entry; otherwise the record id is compared with each
     * message id. Returns -1 when nothing matches.
     */
    public int findPositionOf(MessageRecord record) {
        if (record == null) {
            for (int i = 0; i < getMessages().size(); i++) {
                if (getMessages().get(i) == null) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < getMessages().size(); i++) {
                if (record.getId() == getMessages().get(i).getMessageId()) {
                    return i;
                }
            }
        }

        return -1;
    }

    public boolean getReachedEnd() {
        return reachedEnd;
    }

    public boolean getHasLoadedMessages() {
        return hasLoadedMessages;
    }


}
