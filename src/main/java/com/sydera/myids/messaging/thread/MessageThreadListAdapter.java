/*
 * Feeds a RecyclerView with a paged list of conversation threads and voicemails, followed by one
 * trailing count row, and turns taps on each row into actions. Rows are built by handler objects
 * keyed by view type: 0 for a text thread, 1 for a voicemail and 2 for the count footer. Each bind
 * installs a listener whose callbacks look up the row's current adapter position, then call
 * private helpers that expand, play, dial, open or delete. Voicemail playback state is held in
 * static fields, so it is shared by every adapter instance. A scroll listener asks the
 * VoicemailDeleteListener for the next page when the end comes near, and the loading flag must be
 * cleared from outside before another page can be requested.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contact.Identity;
import app.contacts.events.ServerConfig;
import app.log.SecureLog;
import app.main.VvmApp;
import app.thread.ThreadModel;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.MessageStore;
import app.voicemail.ProximityManager;
import app.voicemail.VoicemailFiles;
import app.voicemail.VvmUtil;

import com.sydera.branding.provider.MessageRecord;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageThread;
import com.sydera.myids.messaging.proclet.LastMessagesLoader;
import com.sydera.myids.messaging.ui.main.ThreadDetailsActivity;
import com.sydera.myids.messaging.voicemail.listeners.VoicemailDeleteListener;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.HeadphoneControlReceiver;
import com.sydera.myids.service.receivers.MessageCountMonitor;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.ui.AttachedMessageController;

import app.mail.client.api.FlagType;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter positions 0 to size-1 map one-to-one onto mMessages, and position size is the footer row
 * whenever the list is non-empty. Every position check in this class relies on that layout.
 */
public class MessageThreadListAdapter extends RecyclerView.Adapter<AbstractThreadViewHolder> {
    private Activity mActivity;
    /**
     * Backing list shared with callers through getMessages(), so changes made outside must be
     * followed by a notify call to keep the RecyclerView in step.
     */
    private ArrayList<ThreadModel> mMessages = new ArrayList<>();
    /**
     * Reset to a fresh record on every togglePlayback call, and filled with uid and alias only
     * when the audio has to be downloaded.
     */
    MessageRecord currentAttachment;
    private boolean isLocked;
    private final String logTag = "MessageThreadListAdapter";
    /**
     * Set to true just before a page request in onScrolled, and cleared only through
     * setLoading(false) or resetLoading(). Until then no further page is requested.
     */
    private boolean isLoading;
    /**
     * Once set to true through setEndOfList, onScrolled stops asking for pages.
     */
    private boolean isEndOfList = false;
    LinearLayoutManager layoutManager;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int visibleThreshold = 10;
    private int lastVisibleItem;
    private int totalItemCount;
    private VoicemailDeleteListener listener;
    /**
     * Public and not read anywhere in this class.
     */
    public int pendingCount = 0;
    /**
     * Keys must match the values returned by getItemViewType. onCreateViewHolder looks up the
     * factory by view type and calls it directly, so a missing key would throw.
     */
    public Map<Integer, ThreadDisplayHandler> holderFactories;
    /**
     * Position of the row last bound as selected, or -1 when none has been. collapsePreviousItem
     * and updateDuration use it.
     */
    private int currentItemPosition = -1;
    /**
     * Shared player instance used by togglePlayback, toggleSpeaker and the voicemail delete
     * dialog.
     */
    static MediaPlayerUtil voicePlayer = MediaPlayerUtil.getInstance();
    /**
     * Static, so the play/pause state is shared by all adapter instances. togglePlayback reads it
     * to choose between starting and pausing, whichever row was tapped.
     */
    public static boolean isPlaying;
    /**
     * Static and replaced by each new adapter with the instance for its activity. It is started
     * when playback begins and stopped on pause, on delete and when there is no audio.
     */
    public static ProximityManager audioHelper = null;
    /**
     * Holds the voicemail delete dialog last built, so that its own button handlers can dismiss
     * it.
     */
    private AlertDialog dialog = null;
    /**
     * Static so the spinner outlives this call. It is shown while a voicemail attachment is being
     * downloaded.
     */
    public static ProgressDialog progressDialog;

    /**
     * The three factories are registered under the view types that getItemViewType returns. Paging
     * is wired up only when the RecyclerView already has a LinearLayoutManager; with any other
     * manager no scroll listener is added and no page is ever requested.
     */
    public MessageThreadListAdapter(Activity activity, RecyclerView recyclerView) {
        setActivity(activity);
        holderFactories = new HashMap<>();
        holderFactories.put(1, new VVMDisplayHandler());
        holderFactories.put(0, new ThreadSMSDisplayHandler());
        holderFactories.put(2, new CountDisplayHandler());
        audioHelper = ProximityManager.getInstance(mActivity);
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Both counts are read fresh on each scroll event. totalItemCount includes the
                    // footer row.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Request the next page once the end of the list comes near
                    if (!isEndOfList() && !isLoading()) {
                         // Example: with 24 threads plus the footer, totalItemCount is 25. If the
                         // last visible position is 15, then 25 <= 15 + 10 and a page is
                         // requested; at position 14 it is not.
                         if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                             SecureLog.infoStrict(logTag, "lastVisibleItem" + lastVisibleItem + " totalItemCount" + totalItemCount);
                            if (listener != null) {
                                // The flag is set before the callback, so further scroll events
                                // are ignored until the caller clears it. Without a listener the
                                // flag stays false and the check runs again on every scroll.
                                setLoading(true);
                                listener.onCallClick();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives page requests (onCallClick from the scroll listener), delete notifications
     * (onDelete) and thread-open notifications (onCallbackClick).
     */
    public void setListener(VoicemailDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Collapses the previously expanded row before expanding or toggling the tapped one, so no
     * more than one row is expanded after the call. When the tapped row is the current one,
     * collapsePreviousItem does nothing and expandItem toggles it.
     */
    private void toggleExpansionLayout(int position, boolean textMessageOpen) {
        SecureLog.infoStrict(logTag, "toggleExpansionLayout : " + position + "...." + currentItemPosition);
        collapsePreviousItem(position);
        expandItem(position, textMessageOpen);
    }

    /**
     * Switches the voicemail row between two audio routes stored as "0" and "1" in its state
     * helper, and updates the speaker icon to match. Any exception is logged at info level and
     * ignored, including the cast failure raised if a text-thread holder were passed in.
     */
    private void toggleSpeaker(AbstractThreadViewHolder holder) {
        try {
            VoicemailViewHolder vv = (VoicemailViewHolder) holder;
            int position = vv.getAdapterPosition();
            if (position > -1 && position < getMessages().size()) {
                ThreadModel model = mMessages.get(position);
                String vvm = model.getAttachment();
                String audioSetting = vv.stateHelper.getGreetingType();
                SecureLog.info(logTag, "toggleSpeaker() - Change defaultAudioSetting: " + audioSetting);
                // Moving from "0" to "1" shows the headset icon when a headset is connected and
                // the white speaker icon otherwise. Moving the other way always shows the black
                // speaker icon.
                if (audioSetting.equals("0")) {
                    if (HeadphoneControlReceiver.getInstance().isHeadsetConnected()) {
                        vv.speakerIcon.setImageDrawable(getActivity().getDrawable(R.drawable.new_icon_selected_bluetooth));
                    }
                    else {
                        vv.speakerIcon.setImageDrawable(getActivity().getDrawable(R.drawable.ic_volume_up_white_24dp));
                    }
                    vv.stateHelper.setGreetingType("1");
                }
                else {
                    vv.speakerIcon.setImageDrawable(getActivity().getDrawable(R.drawable.ic_volume_up_black_24dp));
                    vv.stateHelper.setGreetingType("0");
                }
                // Playback counts as active only when the button bitmap is not the play icon,
                // meaning the pause icon is showing. Comparing the bitmaps catches a paused row
                // even while the static isPlaying flag is still true.
                Bitmap buttonBitmap = ((BitmapDrawable) vv.playPauseButton.getDrawable()).getBitmap();
                Bitmap playBitmap = ((BitmapDrawable) getActivity().getDrawable(R.drawable.ic_play_arrow_white_24dp)).getBitmap();
                // Restart the running playback so the new audio route takes effect
                if (isPlaying && !buttonBitmap.sameAs(playBitmap)) {
                    SecureLog.info(logTag, "toggleSpeaker() - Playing voice message is true");
                    // The player is paused and reset before it is started again on the same
                    // decrypted file. This makes playWithBluetooth pick up the route that was just
                    // chosen.
                    voicePlayer.pause();
                    voicePlayer.reset();
                    if (vv.seekBar != null) {
                        vv.seekBar.setEnabled(true);
                    }

                    // An empty result means the file could not be decrypted or found. Playback is
                    // then skipped, and the sizes of the files in the inbox voicemail folder are
                    // logged instead.
                    String vmFile = VoicemailFiles.decryptVoicemail(vvm);
                    if (!TextUtils.isEmpty(vmFile)) {
                        voicePlayer.playWithBluetooth(vmFile, getActivity(), vv.seekBar, vv.durationText, vv.playPauseButton);
                    } else {
                        String path = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
                        SecureLog.error(logTag, "File not found: " + vvm);
                        VoicemailFiles.logFileSizes((new File(path)).getParent());
                    }
                } else {
                    SecureLog.info(logTag, "toggleSpeaker() - Playing voice message is false");
                }
            }
        } catch (Exception e) {
            SecureLog.info(logTag, "toggleSpeaker() - Exception: " + e.getMessage());
        }
    }

    /**
     * Toggles or keeps the row's expanded state and records in "muted" whether it was opened
     * through openThread. It also marks an unread voicemail as read when it is opened that way.
     */
    private void expandItem(int position, boolean textMessageOpen) {
        if (getMessages() != null && position > -1 && position < getMessages().size()) {
            ThreadModel threadModel = getMessages().get(position);
            if (threadModel != null) {
                // The selection flips unless the row is already expanded, not muted, and being
                // opened by openThread. Example: tapping a collapsed row with
                // textMessageOpen=false expands it, and tapping again collapses it. Opening an
                // already expanded row with textMessageOpen=true leaves it expanded.
                if (!threadModel.isSelected() || threadModel.isMuted() || !textMessageOpen ) {
                    getMessages().get(position).setSelected(!threadModel.isSelected());
                }
                getMessages().get(position).setMuted(textMessageOpen);

                // Read status is changed only when the row is opened through openThread, never
                // through a plain expand. The store, the unread notification count, the in-memory
                // model and the heard flag are all updated, and then the last-messages loader is
                // restarted for that identity.
                if(textMessageOpen && threadModel.getRead() == 0) {
                    VvmUtil vvmUtil = new VvmUtil(getActivity());
                    MessageStore messageStore = new MessageStore(VvmApp.getContext());
                    messageStore.updateReadInbox("" + threadModel.getUserId(), true, threadModel.getIdentityId());
                    cancelNotification();
                    getMessages().get(position).setRead(1);
                    vvmUtil.markUnheard(threadModel.getUserId(), threadModel.getIdentityId());
                    SecureLog.info(logTag, " Message is uRread: read status" + threadModel.getRead());
                    LastMessagesLoader.restartFor(threadModel.getIdentityId()).execute();
                }

                // Only this row is redrawn. currentItemPosition picks up the new selection when
                // onBindViewHolder runs again for it.
                notifyItemChanged(position);
            }
        }
    }

    /**
     * isPhone=true hands the thread's callback number to the settings source as the default
     * search. isPhone=false calls the contact's phone number through MessageHelper. An empty
     * number shows a different toast in each branch.
     */
    private void dialNumber(int position, boolean isPhone) {
        if(position > -1 && position < getMessages().size()) {
            ThreadModel threadModel = getMessages().get(position);
            if(isPhone) {
                if (threadModel != null && !TextUtils.isEmpty(threadModel.getCallbackNumber())) {
                    cancelNotification();
                    MyIDsApplication.getSettingsSource().setDefaultSearch(threadModel.getCallbackNumber());
                } else {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.cannot_find_number), Toast.LENGTH_LONG).show();
                }
            } else {
                if (threadModel != null && !TextUtils.isEmpty(threadModel.getPhoneNumber())) {
                    MessageHelper.getInstance().callBackContact(mActivity, threadModel.getPhoneNumber(), threadModel.getContactId());
                } else {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.private_number_toast_message),
                                                                                    Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Rows without a positive thread id are ignored. Type 1 uses the voicemail delete flow and
     * type 0 the thread delete flow; other types are not deleted here.
     */
    private void handleDelete(AbstractThreadViewHolder holder , int position) {
        if(position > -1 && position < getMessages().size()) {
            ThreadModel threadModel = getMessages().get(position);
            if ( threadModel != null  && threadModel.getThreadId() > 0 ) {
                if( threadModel.getThreadType() == 1) {
                    showDeleteVoicemailDialog(holder, threadModel, position);
                } else if (threadModel.getThreadType() == 0 ) {
                    showDeleteConfirmation(threadModel.getThreadId() , position );
                } else {
                    int cuType = threadModel.getThreadType();
                }
            }
        }
    }

    /**
     * threadId is passed by handleDelete and is the key given to load.
     * Threads in state 3 are only flagged as locally deleted and moved to state 1; any other state
     * deletes the thread outright.
     */
    private void showDeleteConfirmation(long threadId , int position ) {
        // The model is captured when the dialog is built, not when the user confirms. A later
        // shift in positions therefore cannot remove a different row.
        final ThreadModel target = mMessages.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.id_confirm_delete_message_title)
                .setMessage(getActivity().getResources().getString(R.string.id_confirm_delete_message))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each confirmation opens its own MessageThread. The finally block closes
                        // it whether the load succeeds, fails or throws.
                        MessageThread model = new MessageThread();
                        try {
                            if (model.loadById(threadId)) {
                                if (model.getThreadType() == 3) {
                                    // The row is kept with active set to 1 and written back by its
                                    // row id, instead of being removed from the store.
                                    model.setActive(1);
                                    model.updateById(model.getRowId());
                                } else {
                                    model.deleteById(model.getRowId());
                                }
                                model.close();

                                // The row removed is the model captured when the dialog was
                                // built. The list and the listener change only after a successful
                                // load.
                                mMessages.remove(target);
                                // The whole list is redrawn rather than a single row, because the
                                // footer count also changes.
                                notifyDataSetChanged();
                                if(listener!=null) {
                                    listener.onDelete();
                                }
                            } else {
                                SecureLog.info(logTag, "message could not be deleted.  threadId: " + threadId);
                            }
                        } catch (Exception e) {
                            // A failure in load, update or delete is only logged. The list and the
                            // listener are left unchanged.
                            SecureLog.error(logTag, "" + e.getMessage());
                        } finally {
                            model.close();
                        }
                    }
                }).show();
    }


    /**
     * Stops any running playback and resets this row's button before asking for confirmation, so
     * the file is never playing while it is being deleted. Exceptions while the dialog is being
     * built are logged and no dialog appears.
     */
    private void showDeleteVoicemailDialog(AbstractThreadViewHolder holder , ThreadModel model, int position) {
        // The identity is read once for the whole dialog. The finally block closes it after show()
        // returns, which happens before the user presses a button.
        Identity identity = MyIDsApplication.getCurrentIdentity();
        try {

            VoicemailViewHolder vm = (VoicemailViewHolder) holder;
            if (audioHelper != null) {
                audioHelper.stop();
            }
            isPlaying = false;
            if (voicePlayer != null) {
                voicePlayer.pause();
            }
            if (vm != null && vm.playPauseButton != null) {
                vm.playPauseButton.setImageDrawable(mActivity.getDrawable(R.drawable.ic_play_arrow_white_24dp));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.delete_message);
            builder.setMessage(R.string.id_confirm_delete_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // An identity limited to Wi-Fi with no Wi-Fi connection gets a toast, and the
                    // dialog is dismissed without any change.
                    if (identity.getWifiOnly() && !ConnectivityReceiver.isWifiConnected(mActivity)) {
                        SecureLog.info(logTag, "Wifi is not connected");
                        Toast.makeText(VvmApp.getContext(), getActivity().getResources().getString(R.string.delete_vm_wifi_only_error), Toast.LENGTH_SHORT).show();
                        if (MessageThreadListAdapter.this.dialog != null) {
                            (MessageThreadListAdapter.this.dialog).dismiss();
                        }
                    } else {
                        SecureLog.info(logTag, "Wifi/cellular data is connected");
                        MessageStore mMsgStore = new MessageStore(VvmApp.getContext());
                        // Marks the message as locally deleted in the store for its user id and
                        // identity. The row leaves the list only when at least one stored record
                        // was changed.
                        long deletedCount = mMsgStore.updateLocallyDeletedForType("" +model.getUserId(), true, 0, model.getIdentityId());
                        if(deletedCount > 0) {
                            mMessages.remove(model);
                            notifyDataSetChanged();
                        }
                        // The server request is sent whether or not the local update changed
                        // anything. With the "inbox" folder it sets the deleted flag rather than
                        // removing the message.
                        deleteMessageFromServer(model.getUserId(), model.getKind(), model.getIdentityId(),"inbox");
                    }
                }
            });
            builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (MessageThreadListAdapter.this.dialog != null) {
                        (MessageThreadListAdapter.this.dialog).dismiss();
                    }
                }
            });
            // The created dialog is stored in the field so that both button handlers can dismiss
            // it through the outer instance.
            dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            SecureLog.error(logTag, "alertDialog exception: " + ex.getMessage());
        } finally {
            if (identity != null)
                identity.close();
        }
    }

    /**
     * Queues background IMAP work to fetch one attachment, passing the service selection as its
     * ordinal, the message uid, the configured country code and the folder type. Only the uid is
     * read from the record.
     */
    private void downloadAttachment(MessageRecord msg) {
        Intent intent = new Intent(getActivity(), ImapInterfaceService.class);
        intent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_DOWNLOAD_ATTACHMENTS.ordinal());
        intent.putExtra("com.movius.ATTACHED_INBOX", msg.getUid());
        intent.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
        intent.putExtra("com.movius.ATTACHED_TYPE", "INBOX");
        SecureLog.infoStrict("..inbox frag..", "uid :" + msg.getUid());
        ImapInterfaceService.enqueueImapWork(getActivity(), intent);
    }

    private void viewMessage(int position) {
        try {
            if(position > -1 && position < getMessages().size()) {
                ThreadModel threadModel = getMessages().get(position);
                // A private or empty number cannot be messaged. Instead a ServerConfig event is
                // posted with the number in host and the localized toast text in token, for a
                // subscriber on the default bus.
                if(ContactsUtil.isPrivateCall(threadModel.getPhoneNumber()) || TextUtils.isEmpty(threadModel.getPhoneNumber())) {
                    ServerConfig config = new ServerConfig();
                    config.host = threadModel.getPhoneNumber();
                    config.token = MyIDsApplication.getContext().getResources().getString(R.string.private_number_toast_message_for_text);
                    EventBus.getDefault().post(config);
                } else {
                    // Otherwise the compose or open flow starts for the thread's identity, number,
                    // display name and contact, with the attachment passed along.
                    MessageUtils.sendOrOpenMessage(0, mActivity, threadModel.getIdentityId(),
                            threadModel.getAttachment(), threadModel.getPhoneNumber(), threadModel.getDisplayName(), -1L, threadModel.getContactId(), 0);
                    SecureLog.info(logTag, "view message from vm");
                }
            }
        } catch (Exception ex) {
            SecureLog.error(logTag,"Exception occured in messagesOnclick :"+ex.getMessage());
        }
    }

    /**
     * A voicemail row expands in place with textMessageOpen=true, which also marks it read. Any
     * other row opens its conversation through MessageUtils with its thread id and type. Rows with
     * no positive thread id are ignored.
     */
    private void openThread(int position) {
        try {
            if(position > -1 && position < getMessages().size()) {
                ThreadModel item = getMessages().get(position);
                if (item != null && item.getThreadId() > 0) {
                    if (item.getThreadType() == 1) {
                        toggleExpansionLayout(position, true);
                    } else {
                        MessageUtils.viewMessage(item.getThreadId(), mActivity, false, item.getThreadType());
                    }
                }
            }
        } catch (Exception ex) {
            SecureLog.error(logTag,"Exception occured in openThread :"+ex.getMessage());
        }
    }

    private void openThreadDetails(int position) {
        try {
            if(position > -1 && position < getMessages().size()) {
                ThreadModel item = getMessages().get(position);
                // A voicemail's details (with its transcript) open on the voicemail screen.
                if (item.getThreadType() == 1) {
                    // The timestamp is formatted with both date and time before it is passed. The
                    // duration is narrowed from its stored type to int.
                    new VvmUtil(getActivity()).openDetails(item.getDisplayName(), item.getUserId(),
                            DateUtils.formatDateTime(getActivity(), item.getMsgCreatedOn(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
                            item.getPhoneNumber(), item.getAttachment(), 0, (int) item.getDuration(), item.getIdentityId(),
                            item.getCallbackNumber(), item.getMsgBody());
                    return;
                }

                // Uses the active identity rather than the thread's own identity id. The details
                // screen opens only when both ids are positive, and it reads them from the
                // "Identity" and "ThreadID" extras.
                long identityId = MyIDsApplication.getActiveIdentityId();
                long threadId = getMessages().get(position).getThreadId();
                if (identityId > 0 && threadId > 0) {
                    Intent intent = new Intent(getActivity(), ThreadDetailsActivity.class);
                    intent.putExtra("Identity", identityId);
                    intent.putExtra("ThreadID", threadId);
                    getActivity().startActivity(intent);
                }
            }
        } catch (Exception ex) {
            SecureLog.error(logTag,"Exception occured in openThread :"+ex.getMessage());
        }
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Replaces a row while keeping its expanded and muted state from the old model. A voicemail
     * keeps its position; any other thread moves to the top. Example: updating a text thread at
     * position 3 removes it there and inserts it at 0, so rows 0 to 2 shift to 1 to 3. Only the
     * upper bound of the position is checked.
     */
    public void updateItem(int position, ThreadModel item) {
        if (position <= getMessages().size() -1) {
            ThreadModel model = mMessages.get(position);
            item.setSelected(model.isSelected());
            item.setMuted(model.isMuted());
            if(item.getThreadType() == 1)
                mMessages.set(position, item);
            else{
                mMessages.remove(position);
                mMessages.add(0, item);
            }
            // A full redraw is used because a moved row changes many positions at once.
            notifyDataSetChanged();
        }
    }

    /**
     * Appends one page of threads. It returns true only when a non-empty list was added; null,
     * empty input or an exception returns false.
     */
    public boolean addMessages(ArrayList<ThreadModel> messageRecords) {
        try {
            if (messageRecords != null && messageRecords.size() > 0) {
                boolean isFirstTime= false;
                if(mMessages.size() == 0) {
                    isFirstTime = true;
                }
                mMessages.addAll(messageRecords);
                int newRecordSize = messageRecords.size();
                // The start index of the new rows is the size before the append. Example: 20
                // existing rows plus 10 new gives a size of 30, so rows 20 to 29 are reported as
                // inserted.
                int lastRecordSize = getMessages().size() - newRecordSize;
                if(isFirstTime) {
                    // On the first load the footer row also appears, going from 0 to size+1 rows,
                    // so the whole set is redrawn instead of a range.
                    notifyDataSetChanged();
                }else {
                    notifyItemRangeInserted(lastRecordSize, newRecordSize );
                }

                return true;
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            SecureLog.error(logTag, "updateChatMessageListItems : " + e.getMessage());
        } catch (Exception e) {
            SecureLog.error(logTag, "updateChatMessageListItems : " + e.getMessage());
        }
        return false;

    }

    /**
     * Redraws the row last bound as selected so that it shows the current voicemail duration.
     * Nothing happens if no row has been selected yet.
     */
    public void updateDuration() {
        SecureLog.info(logTag, "updateVVMDuration()");
        if ((mMessages != null) && (currentItemPosition > -1)) {
            SecureLog.info(logTag, "currentItemPosition" + currentItemPosition);
            notifyItemChanged(currentItemPosition);
        }
    }

    /**
     * Puts a new thread at the top of the list.
     */
    public void addChatMessage(ThreadModel model) {
        getMessages().add(0, model);
        notifyItemInserted(0);
        SecureLog.info(logTag, "addChatMessage getItemCount : " + getItemCount());
        // After the insert, the footer sits at index getMessages().size(). With 5 threads it moves
        // to index 6 once a sixth is added, so this call refreshes the count shown there.
        notifyItemChanged(getMessages().size());
    }

    /**
     * Recomputes the unread count for the active identity. It is called whenever a message is
     * marked read in this class.
     */
    public void cancelNotification(){
        MessageCountMonitor countMonitor = MessageCountMonitor.getInstance();
        long identityId = MyIDsApplication.getActiveIdentityId();
        countMonitor.updateUnreadCount(MyIDsApplication.getContext(), identityId);
    }

    /**
     * Collapses the row recorded in currentItemPosition, clearing both its selected and muted
     * flags, unless it is the row being tapped. An index that went stale after the list shrank is
     * skipped by the size check.
     */
    public void collapsePreviousItem(int position) {
        if(currentItemPosition > -1 && currentItemPosition != position) {
            if ( getMessages() != null ) {
                try {
                    if (currentItemPosition < getMessages().size()) {
                        getMessages().get(currentItemPosition).setSelected(false);
                        getMessages().get(currentItemPosition).setMuted(false);
                        notifyItemChanged(currentItemPosition);
                    }
                } catch (Exception ex ) {
                    SecureLog.infoStrict(logTag, "toggleExpansionLayout : " + position + "...." + currentItemPosition);
                }
            }
        }
    }

    /**
     * Finds the stored message by uid and identity, then asks AttachedMessageController to act on
     * it in the folder named by folderType. "trash" deletes it with mode 2, and "inbox" sets the
     * DELETED flag using cuType. Any other folderType does nothing. If no message is found, an
     * empty list is still passed on.
     */
    public void deleteMessageFromServer(int uId, int cuType, long identityId , String folderType) {
        try {
            MessageStore messageStore = new MessageStore(this.mActivity);
            String folder = null;
            SecureLog.info(logTag,"folderType"+folderType);
            if (folderType != null && folderType.equalsIgnoreCase("inbox")) {
                folder = Utils.getInstance().getMailBoxInbox();
            } else if (folderType != null && folderType.equalsIgnoreCase("trash")) {
                folder = Utils.getInstance().getMailBoxTrash();
            }
            AttachedMessageController attachedMessageController = new AttachedMessageController(this.mActivity);
            ArrayList<MessageRecord> uids = new ArrayList<MessageRecord>();
            SecureLog.debug(logTag, "getCheckedItemIds - " + uId);
            MessageRecord item = messageStore.getMessageByUid(String.valueOf(uId), identityId);
            if(item!= null) {
                uids.add(item);
            }
            if(!TextUtils.isEmpty(folderType)) {
                if (folderType.equalsIgnoreCase("trash")) {
                    attachedMessageController.startDeletingMessages(folder, uids ,logTag, 2);
                } else if (folderType.equalsIgnoreCase("inbox")) {
                    attachedMessageController.startFlagsUpdate(folder, uids, FlagType.DELETED, true, logTag, cuType);
                }
            }
        }catch(Exception e){
            SecureLog.debug(logTag, "deleteMessagefromServer exception: " + e.getMessage());
        }

    }


    @Override
    public int getItemCount() {
        // An empty list gives 0 rows, with no footer.
        int count = mMessages.size();
        // One extra footer row shows the message count
        if ( count > 0) {
            count += 1;
        }
        return count;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The list must not be empty, otherwise get(-1) throws IndexOutOfBoundsException.
     */
    public ThreadModel getLastMessage() {
        return mMessages.get(mMessages.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Thread type 1 maps to the voicemail layout and every other thread type to the text
        // layout. Any position at or past the list size is the count footer.
        if (position <  mMessages.size() ) {
            ThreadModel model = mMessages.get(position);
            if(model.getThreadType() == 1) {
                return 1;
            }
            else {
                return 0;
            }
        }
        return 2;
    }

    public ArrayList<ThreadModel> getMessages() {
        return mMessages;
    }

    /**
     * Returns null for a view type that has no registered factory.
     */
    public ThreadDisplayHandler getHolderFactory(int type) { return holderFactories.get(type); }

    public boolean isEndOfList() { return isEndOfList; }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Thread rows bind their model and expansion state and get a fresh action listener each time.
     * The footer row only binds the thread count.
     */
    @Override
    public void onBindViewHolder(@NonNull AbstractThreadViewHolder holder, int position) {
        if (position > -1 && position < getMessages().size()) {
            final ThreadModel model = getMessages().get(position);
            holder.bindThread(model);
            holder.bindExpansion(model.isSelected(), model);
            // Remembers the most recently bound selected row. Binding an unselected row leaves the
            // recorded position unchanged.
            currentItemPosition = model.isSelected() ? position : currentItemPosition;
            // Every callback reads getAdapterPosition() at tap time rather than using the
            // bind-time position, because inserts and removals move rows after binding. That call
            // can return -1 while a change is pending, which the helpers' bounds checks reject.
            holder.setListener(new ThreadActionListener() {

                @Override
                public void toggleExpansion() {
                    if(holder!= null) {
                        toggleExpansionLayout(holder.getAdapterPosition(), false);
                    }
                }

                @Override
                public void onViewMessage() {
                    if(holder != null) {
                        viewMessage(holder.getAdapterPosition());
                    }
                }

                @Override
                public void onTogglePlayback() {
                    if(holder != null) {
                        togglePlayback(holder, holder.getAdapterPosition());
                    }
                }

                @Override
                public void onAddContact() {
                    // Both ends of the range are checked here, unlike onViewContact and
                    // onAddToExistingContact, which check only the upper bound.
                    if (holder != null && holder.getAdapterPosition() > -1 && holder.getAdapterPosition() < getMessages().size()) {
                        ThreadModel item = getMessages().get(holder.getAdapterPosition());
                        MessageHelper.getInstance().addContactFromThread(mActivity, item.getContactId(), item.getPhoneNumber());
                    }
                }

                @Override
                public void onDeleteClick() {
                    if(holder!=null){
                        handleDelete(holder , holder.getAdapterPosition());
                    }
                }

                @Override
                public void onViewContact() {
                    if (holder != null && holder.getAdapterPosition() < getMessages().size()) {
                        ThreadModel item = getMessages().get(holder.getAdapterPosition());
                        // Contact ids of 0 or less mean the number has no saved contact, so
                        // nothing opens.
                        if (item.getContactId() > 0) {
                            MessageHelper.getInstance().openContact(mActivity, item.getContactId());
                        }
                    }
                }

                @Override
                public void onToggleSpeaker() {
                    if(holder != null) {
                        toggleSpeaker(holder);
                    }
                }

                @Override
                public void onOpenThread() {
                    if (holder != null) {
                        openThread(holder.getAdapterPosition());
                        if (listener != null) {
                            // The listener is told after the attempt to open the thread, even when
                            // the row did not pass openThread's checks.
                            listener.onCallbackClick();
                        }
                    }
                }

                @Override
                public void onCollapse() {
                    if(holder != null) {
                        toggleExpansionLayout(holder.getAdapterPosition(), false);
                    }
                }

                @Override
                public void onSelect() {
                    if (holder != null && holder.getAdapterPosition()  < getMessages().size()) {
                        int position = holder.getAdapterPosition();
                        // This callback applies only to voicemail rows, since it casts the holder.
                        // The row is marked selected and muted and its details are shown before
                        // playback toggles.
                        VoicemailViewHolder vm = (VoicemailViewHolder) holder;
                        getMessages().get(position).setSelected(true);
                        getMessages().get(position).setMuted(true);
                        vm.updateDetailsVisibility(getMessages().get(position));
                        togglePlayback(holder, position);
                    }
                }

                @Override
                public void onDialClick() {
                    dialNumber(holder.getAdapterPosition(), false);
                }

                @Override
                public void onDetailsClick() {
                        if(holder!=null) {
                            openThreadDetails(holder.getAdapterPosition());
                        }
                    }

                @Override
                public void onCallClick() {
                    dialNumber(holder.getAdapterPosition(), true);
                }

                @Override
                public void onAddToExistingContact() {
                    if (holder != null && holder.getAdapterPosition() < getMessages().size()) {
                        ThreadModel item = getMessages().get(holder.getAdapterPosition());
                        MessageHelper.getInstance().addToExistingContactFromThread(mActivity, item.getContactId(), item.getPhoneNumber());
                    }

                }
            });
        } else {
            SecureLog.infoStrict(logTag, "holder.setCount  : " + getMessages().size());
            holder.bindCount(getMessages().size());
        }
    }

    @NonNull
    @Override
    public AbstractThreadViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // i is the view type returned by getItemViewType, so it selects the handler for text,
        // voicemail or footer rows.
        return getHolderFactory(i).createViewHolder(i , getActivity(), viewGroup);
    }

    /**
     * Starts or pauses the voicemail in the given row, using the shared isPlaying flag to decide
     * which. Starting needs a local attachment. Without one, the row either reports that there is
     * no audio or downloads it. The holder must be a VoicemailViewHolder, otherwise the cast
     * throws.
     */
    public void togglePlayback(AbstractThreadViewHolder holder, int position) {
        VoicemailViewHolder vv = (VoicemailViewHolder) holder;

            if (position > -1 && position < getMessages().size()) {
                final ThreadModel model = getMessages().get(position);
                currentAttachment = new MessageRecord();
                if (!isPlaying) {
                    // With an attachment, the UI switches to the pause icon and the proximity
                    // handling starts before the file is decrypted and played.
                    if (model.getAttachment() != null) {
                        SecureLog.info(logTag, "VoiceMail auido is not null");
                        isPlaying = true;
                        SecureLog.info(logTag, "isPlaying " + isPlaying);
                        vv.playPauseButton.setImageDrawable(mActivity.getDrawable(R.drawable.ic_pause_white_24dp));
                        if (vv.seekBar != null) {
                            vv.seekBar.setEnabled(true);
                        }

                        if (audioHelper != null) {
                            audioHelper.start();
                        }

                        String vmFile = VoicemailFiles.decryptVoicemail(model.getAttachment());
                        if (!TextUtils.isEmpty(vmFile)) {
                            voicePlayer.playWithBluetooth(vmFile, mActivity, vv.seekBar, vv.durationText, vv.playPauseButton);
                        } else {
                            String path = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
                            SecureLog.infoStrict(logTag, "File not found: " + model.getAttachment());
                            VoicemailFiles.logFileSizes((new File(path)).getParent());
                        }

                        // Listening marks the voicemail read in the store, the unread count and
                        // the model, and updates its heard status through VvmUtil.
                        MessageStore messageStore = new MessageStore(VvmApp.getContext());
                        messageStore.updateReadInbox("" + model.getUserId(), true, model.getIdentityId());
                        cancelNotification();
                        getMessages().get(position).setRead(1);
                        VvmUtil vvmUtil = new VvmUtil(getActivity());
                        vvmUtil.markUnheard(model.getUserId(), model.getIdentityId());
                    } else {
                        // No attachment but a callback number: the row is treated as having no
                        // audio. Only with no callback number is the attachment fetched.
                        if (!TextUtils.isEmpty(model.getCallbackNumber())) {
                            if (audioHelper != null) {
                                audioHelper.stop();
                            }
                            SecureLog.info(logTag, "VoiceMail auido is null");
                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.no_audio), Toast.LENGTH_SHORT).show();
                        } else {
                            // Audio not downloaded yet: fetch the attachment from the server
                            try {
                                SecureLog.debug("...loader..", "uid:" + model.getUserId());
                                MessageStore messageStore = new MessageStore(VvmApp.getContext());
                                messageStore.updateReadInbox("" + model.getUserId(), true, model.getIdentityId());
                                // The sender and date drop any bold style at once, because the
                                // message is now counted as read.
                                vv.senderNameView.setTypeface(Typeface.DEFAULT);
                                vv.dateView.setTypeface(Typeface.DEFAULT);
                                cancelNotification();

                                // A new spinner is created only on API 23 and above. Below that
                                // the static field keeps whatever dialog it held before.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    progressDialog = new ProgressDialog(mActivity);
                                }
                                progressDialog.setMessage(getActivity().getResources().getString(R.string.downloading_voicemail));
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setIndeterminate(true);
                                progressDialog.show();
                                // The model's user id is used as the IMAP uid, and the attachment
                                // value as the alias, for the download request.
                                currentAttachment.setUid(model.getUserId());
                                currentAttachment.setAlias(model.getAttachment());
                                downloadAttachment(currentAttachment);
                            } catch (Exception e) {
                                SecureLog.error(logTag, "Exception :" + e.getMessage());
                            }
                        }
                    }
                } else {
                    // Pausing stops proximity handling, resets the shared flag and this row's
                    // icon, then pauses the shared player whichever row started it.
                    try {
                        if (audioHelper != null) {
                            audioHelper.stop();
                        }
                        isPlaying = false;
                        if (vv.playPauseButton != null) {
                            vv.playPauseButton.setImageDrawable(mActivity.getDrawable(R.drawable.ic_play_arrow_white_24dp));
                        }

                        if (voicePlayer != null) {
                            voicePlayer.pause();
                        }
                    } catch (Exception e) {
                        SecureLog.error(logTag, "pauseGreeting exception: " + e.getMessage());
                    }
                }
            }
        }
    /**
     * Every dialog, toast and activity launch in this class uses this activity.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Stops paging through onScrolled once true. Setting it back to false allows paging again.
     */
    public void setEndOfList(boolean endOfList) {
        isEndOfList = endOfList;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    /**
     * Same effect as setLoading(false). Callers clear the flag here once a page has arrived, so
     * the scroll listener can request the next one.
     */
    public void resetLoading() {
        isLoading = false;
    }
}
