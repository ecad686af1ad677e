/*
 * Shows trashed voicemail records in a RecyclerView, one row per record, where each row can open a
 * panel with playback and action controls. Only one row is open at a time: expandedPosition and
 * expandedHolder track it, and every path that opens a row first closes the one already open.
 * Tapping a row marks the message read through fetchVoiceMail. It then either plays the decrypted
 * local audio through the shared VMTrashActivity player or, when the record has no attachment,
 * asks ImapInterfaceService to download it while a progress dialog is shown. Removing a row, from
 * the delete dialog or the speaker layout, first changes the local list and database and then
 * calls notifyItemRemoved. Playback state lives in static fields of VMTrashActivity (player,
 * playing, mediaController), so all rows read and change the same flag.
 */
package com.sydera.myids_vvm.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sydera.branding.provider.MessageRecord;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.ui.AttachedMessageController;
import com.sydera.myids_vvm.ui.VMTrashActivity;
import com.sydera.myids.ui.util.CircularImageView;
import com.sydera.myids.ui.setting.main.cview.ExpandableLayout;

import app.mail.client.api.FlagType;
import app.audio.ResourcePrefs;
import app.model.Preferences;
import app.model.UserAccount;
import app.voicemail.MessageStore;
import app.voicemail.NetworkState;
import app.voicemail.GreetingDatabase;
import app.voicemail.VoicemailFiles;
import app.main.VvmApp;
import app.log.SecureLog;
import com.sydera.multilineforintune.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Adapter over the list given to the constructor. The reference is stored as is, so the remove
 * calls in the click handlers also change the caller's list.
 */
public class VMTrashListAdapter extends RecyclerView.Adapter<VMTrashListAdapter.VMTrashViewHolder> {
    private final static String TAG = "VMTrashListAdapter";

    private Context context;
    private ArrayList<MessageRecord> messages;
    /**
     * Adapter position of the open row, or -1 when none is open. onBindViewHolder compares against
     * it so a recycled holder shows the right open or closed state.
     */
    private int expandedPosition = -1;
    /**
     * Fresh record used only to carry the uid, and in one path the alias, into getAudioFromServer.
     * A new one is built for each download request.
     */
    MessageRecord pendingMessage;
    /**
     * Holds the speaker setting as the string "0" or "1". "1" goes with the volume-up icon and "0"
     * with the muted icon, as set in the speakerToggle handler and in collapseExpandedLayout.
     */
    ResourcePrefs audioSettings;
    /**
     * Static, so it is shared by every adapter instance. It is set to 1 only in the spare-layout
     * download path.
     */
    static int downloadMode;
    /**
     * Overwritten with the clicked holder's adapter position by most click handlers.
     * updateDurationText reads it later, so it holds the last row acted on, not necessarily the
     * open one.
     */
    private int selectedPosition = -1;
    /**
     * Holder of the open row. It is always cleared together with expandedPosition being set to -1,
     * so the two stay in step.
     */
    private VMTrashViewHolder expandedHolder;
    /**
     * Last delete confirmation dialog created by showDeleteDialog. It is kept in a field so both
     * button handlers can dismiss it.
     */
    private AlertDialog dialog = null;

    public VMTrashListAdapter(ArrayList<MessageRecord> messages, VMTrashActivity context) {
        this.messages = messages;
        this.context = context;
    }

    /**
     * Closes (previousView true) or opens (previousView false) the given row's panel and updates
     * the arrow icon and the tracking fields. Callers close the old row before opening a new one,
     * which keeps at most one row open. When the same holder is passed both times, it ends up
     * open. Exceptions are only logged, so the fields may be only partly updated after a failure.
     */
    private void doOnRequestExpandOrCollapse(VMTrashViewHolder mViewHolder, boolean previousView) {
        SecureLog.infoRedacted(TAG, "doOnRequestExpandOrCollapse() ");
        if (mViewHolder == null) {
            return;
        }
        if (previousView) {
            if (mViewHolder == null) {
                return;
            }
            try {
                mViewHolder.expandableLayout.setExpanded(false, false);
                mViewHolder.dropDownImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_arrow_down));
                // Reset only after a successful close, so the tracking fields never point at a row
                // shown as closed.
                expandedPosition =-1;
                expandedHolder = null ;

            } catch (Exception exp) {
                SecureLog.error(TAG, "doOnRequestExpandOrCollapse  " + String.valueOf(exp.getMessage()));
            }
        } else {
            try {
                SecureLog.info(TAG, "vm_message_content onLong click , previousView" + String.valueOf(previousView));
                // getAdapterPosition returns -1 (NO_POSITION) for a holder that is not bound,
                // which matches the "nothing open" value used for expandedPosition.
                expandedPosition = mViewHolder.getAdapterPosition();
                expandedHolder = mViewHolder;
                mViewHolder.expandableLayout.setExpanded(true, false);
                mViewHolder.dropDownImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_arrow_up));

            } catch (Exception exp) {
                SecureLog.error(TAG, "doOnRequestExpandOrCollapse  " + String.valueOf(exp.getMessage()));
            }
        }
    }
    /**
     * Closes the open row and ends playback: it stops the media controller, clears the shared
     * playing flag, releases the shared player, puts back the speaker icon and resets the speaker
     * setting to "1". Nothing happens when no row is tracked as open.
     */
    private void collapseExpandedLayout() {
        SecureLog.info(TAG, "collapseExpandedLayout()");
        if (expandedHolder == null) {
            return;
        }

        VMTrashViewHolder mViewHolder = expandedHolder;
        mViewHolder.expandableLayout.setExpanded(false);
        mViewHolder.dropDownImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_arrow_down));

        if (VMTrashActivity.mediaController != null) {
            VMTrashActivity.mediaController.stop();
        }
        VMTrashActivity.playing = false;
        VMTrashActivity.player.release();
        // Tablets use a different volume icon, and the same choice appears in the speakerToggle
        // and row-tap handlers.
        if (VvmApp.getConfig().isTablet()) {
            expandedHolder.speakerToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.electronic_volume_max));
        } else {
            expandedHolder.speakerToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.device_access_volume_up));
        }
        // Sets the setting to "1" to match the volume-up icon set just above, so the next
        // speakerToggle tap switches to muted.
        audioSettings.setGreetingType("1");
        expandedPosition = -1;
        expandedHolder = null ;
    }
    /**
     * Listener attached to every row's expandable layout in onCreateViewHolder. It finds the row's
     * holder through the tag set there.
     */
    protected ExpandableLayout.OnExpandListener expandListener = new ExpandableLayout.OnExpandListener() {
        private boolean isExpanding = false;

        @Override
        @Deprecated
        public void onToggle(ExpandableLayout expandableView, View v, boolean userAction) {
        }

        @Override
        public void onExpandOffset(ExpandableLayout expandableLayout, View view, float v, boolean expanded) {
            if (expandableLayout.getTag() instanceof VMTrashViewHolder) {
                VMTrashViewHolder mViewHolder = (VMTrashViewHolder) expandableLayout.getTag();

            }
        }
    };

    /**
     * Inflates a row and tags three of its views with the holder. The messageLayout long-click and
     * click handlers and the dropDownImage click handler get the holder back through
     * view.getTag().
     */
    @Override
    public VMTrashViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_vv_vm_trash_message, parent, false);
        VMTrashViewHolder messagesViewHolder = new VMTrashViewHolder(view);
        messagesViewHolder.messageLayout.setTag(messagesViewHolder);
        messagesViewHolder.expandableLayout.setTag(messagesViewHolder);
        messagesViewHolder.dropDownImage.setTag(messagesViewHolder);
        messagesViewHolder.expandableLayout.setOnExpandListener(expandListener);
        // A new ResourcePrefs replaces the field each time a holder is created, so every row's
        // handlers use the one created last.
        audioSettings = new ResourcePrefs();


        return messagesViewHolder;
    }
    /**
     * Looks up each row view once by id and keeps it in a field. itemView is also tagged with the
     * holder.
     */
    public class VMTrashViewHolder extends RecyclerView.ViewHolder {
        private CircularImageView senderAvatar;
        private TextView senderName, durationText, dateText, transcriptText;
        private LinearLayout unusedLayout,contentLayout, extraLayout, messageLayout, playLayout, stopLayout, transcriptLayout;
        private LinearLayout blockLayout, deleteLayout, saveLayout, callLayout, replyLayout, spareLayout;
        private ImageView speakerToggle, playPauseButton, speakerIconAlt, moveIcon, callIcon, expandIcon, dropDownImage;
        private SeekBar progressBar;
        private ExpandableLayout expandableLayout;
        private LinearLayout speakerLayout;

        public VMTrashViewHolder(View itemView) {
            super(itemView);
            expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.expandable_layout);
            messageLayout = (LinearLayout) itemView.findViewById(R.id.vm_message_content);
            unusedLayout = (LinearLayout) itemView.findViewById(R.id.vm_content_layout);
            senderAvatar = (CircularImageView) itemView.findViewById(R.id.vm_caller_photo);
            senderName = (TextView) itemView.findViewById(R.id.vm_caller_name);
            dateText = (TextView) itemView.findViewById(R.id.vm_date);
            playLayout = (LinearLayout) itemView.findViewById(R.id.vm_play_layout);
            stopLayout = (LinearLayout) itemView.findViewById(R.id.vm_stop_layout);
            blockLayout = (LinearLayout) itemView.findViewById(R.id.vm_block_layout);
            spareLayout = (LinearLayout) itemView.findViewById(R.id.vm_spare_layout);
            callLayout = (LinearLayout) itemView.findViewById(R.id.vm_call_layout);
            saveLayout = (LinearLayout) itemView.findViewById(R.id.vm_save_layout);
            replyLayout = (LinearLayout) itemView.findViewById(R.id.vm_reply_layout);
            speakerLayout = (LinearLayout) itemView.findViewById(R.id.vm_speaker_layout);
            deleteLayout = (LinearLayout) itemView.findViewById(R.id.vm_delete_layout);
            speakerIconAlt = (ImageView) itemView.findViewById(R.id.vm_speaker_icon);
            playPauseButton = (ImageView) itemView.findViewById(R.id.vm_media_play_pause);
            progressBar = (SeekBar) itemView.findViewById(R.id.vm_seek_bar);
            durationText = (TextView) itemView.findViewById(R.id.vm_duration_text);
            transcriptLayout = (LinearLayout) itemView.findViewById(R.id.transcript_send_layout);
            extraLayout = (LinearLayout) itemView.findViewById(R.id.expand_layout);
            transcriptText = (TextView) itemView.findViewById(R.id.transcript_text);
            speakerToggle = (ImageView) itemView.findViewById(R.id.vm_speaker_toggle);
            callIcon = (ImageView) itemView.findViewById(R.id.vm_call_icon);
            moveIcon = (ImageView) itemView.findViewById(R.id.vm_deleted_icon);
            expandIcon = (ImageView) itemView.findViewById(R.id.vm_reply_icon);
            dropDownImage = (ImageView) itemView.findViewById(R.id.drop_down_image);
            itemView.setTag(this);
        }
    }
    /**
     * Fills one row and attaches every click listener again on each bind. Each listener reads
     * holder.getAdapterPosition() when clicked instead of using the bind-time position parameter,
     * so it follows the row after earlier removals have shifted the list.
     */
    @Override
    public void onBindViewHolder(final VMTrashViewHolder holder, final int position) {
        MessageRecord messageList = messages.get(position);
        SecureLog.info(TAG, "onBindViewHolder..." + String.valueOf(messageList.getAlias()));
        // Name order: an alias equal to "W" (any case) becomes the unknown-caller text. An empty
        // alias falls back to the label, or to unknown-caller when the label is empty too.
        // Otherwise the alias is used. The selected-contact check below runs last and overrides
        // all of these.
        String alias = messageList.getAlias();

        String contactId = String.valueOf(messageList.getContactId());
        if (!TextUtils.isEmpty(alias)) {
            if (alias.equalsIgnoreCase("W")) {
                alias = context.getResources().getString(R.string.unknown_caller);
                holder.senderName.setText(alias);
            }

        }
        // After the "W" replacement the alias is no longer empty, so it goes to the else branch
        // and sets the same text again. Example: alias "w" gives the unknown-caller string at both
        // steps.
        if (TextUtils.isEmpty(alias) || alias.equals("")) {
            if (TextUtils.isEmpty(messageList.getLabel()))
                holder.senderName.setText(context.getResources().getString(R.string.unknown_caller));
            else
                holder.senderName.setText(messageList.getLabel());
        } else {
            SecureLog.infoRedacted(TAG,"VM Sender Name: "+alias);
            holder.senderName.setText(alias);
        }
        // Runs after the name is chosen, so a label that matches the selected contact always shows
        // the vv_vm_alias text.
        if(VvmApp.getConfig().isSelectedContact(messageList.getLabel())){
            holder.senderName.setText(context.getResources().getString(R.string.vv_vm_alias) );
        }


        // Unread records show name and date in bold. Both branches set a typeface because a
        // recycled holder keeps the previous row's style.
        if (messageList.isRead() == false)
            holder.senderName.setTypeface(Typeface.DEFAULT_BOLD);
        else
            holder.senderName.setTypeface(Typeface.DEFAULT);


        holder.dateText.setText(VvmApp.getConfig().getThreadTitle(messageList.getCreateTime()));

        if (messageList.isRead() == false)
            holder.dateText.setTypeface(Typeface.DEFAULT_BOLD);
        else
            holder.dateText.setTypeface(Typeface.DEFAULT);



        // getNote is used as the avatar URI. The generic avatar is set explicitly when it is empty
        // so a recycled holder does not keep another sender's photo.
        String photoUri = messageList.getNote();
        if(!TextUtils.isEmpty(photoUri)){

            VvmApp.getConfig().loadImageInto(holder.senderAvatar, photoUri);
        }
        else {

            holder.senderAvatar.setImageResource(R.drawable.icn_avatar_generic);
        }
        // Restores the open or closed state for whatever record this holder now shows. Only the
        // row at expandedPosition opens, and -1 opens none.
        if (expandedPosition>=0 && expandedPosition== position){
            holder.expandableLayout.setExpanded(true, true);
            holder.dropDownImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_arrow_up));
        }
        else{
            holder.expandableLayout.setExpanded(false, true);
            holder.dropDownImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_arrow_down));
        }

        // Pauses playback, closes the panel and shows the delete confirmation. The tracking fields
        // are cleared before the user answers, so cancelling leaves the row closed and untracked.
        holder.replyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (VMTrashActivity.playing)
                    VMTrashActivity.player.pause();
                holder.expandableLayout.setExpanded(false);

                showDeleteDialog(holder);

                expandedPosition = -1;
                expandedHolder = null ;



            }
        });
        // Same steps as the reply layout: pause, close, delete dialog, clear tracking.
        holder.expandIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (VMTrashActivity.playing)
                    VMTrashActivity.player.pause();
                holder.expandableLayout.setExpanded(false);

                showDeleteDialog(holder);

                expandedPosition = -1;
                expandedHolder = null ;




            }
        });
        // Long press stops playback, shows the stop layout in place of the play layout, picks
        // which action buttons to show, then closes any other open row and opens this one.
        // Returning true consumes the long press, so the click listener on the same view does not
        // also fire.
        holder.messageLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SecureLog.infoRedacted(TAG, "vm_message_content onLong click ");
                if (view.getTag() instanceof VMTrashViewHolder) {

                    final VMTrashViewHolder mHolder = (VMTrashViewHolder) view.getTag();
                    if (VMTrashActivity.playing) {
                        VMTrashActivity.playing = false;
                        VMTrashActivity.player.pause();
                    }
                    mHolder.playLayout.setVisibility(View.GONE);
                    mHolder.stopLayout.setVisibility(View.VISIBLE);
                    selectedPosition = mHolder.getAdapterPosition();
                    // A muted thread shows the call action in place of save. Otherwise save is
                    // hidden only when a passcode is enabled and the device cannot send SMS.
                    if (VvmApp.getConfig().isThreadMuted(messages.get(selectedPosition).getContactId())){
                        mHolder.saveLayout.setVisibility(View.GONE);
                        mHolder.callLayout.setVisibility(View.VISIBLE);
                    }
                    else {

                        if (VvmApp.getConfig().isPasscodeEnabled() && !VvmApp.getConfig().isSmsCapable()){
                            mHolder.saveLayout.setVisibility(View.GONE);
                        }
                        else {
                            mHolder.saveLayout.setVisibility(View.VISIBLE);
                        }
                        mHolder.callLayout.setVisibility(View.GONE);
                    }


                    // Runs after the save choice above and can hide save again. A selected contact
                    // or an empty label hides block, delete and save.
                    if (VvmApp.getConfig().isSelectedContact(messages.get(selectedPosition).getLabel())||TextUtils.isEmpty(messages.get(selectedPosition).getLabel())){
                        mHolder.blockLayout.setVisibility(View.GONE);
                        mHolder.deleteLayout.setVisibility(View.GONE);
                        mHolder.saveLayout.setVisibility(View.GONE);

                    } else {
                        mHolder.blockLayout.setVisibility(View.VISIBLE);
                        mHolder.deleteLayout.setVisibility(View.VISIBLE);
                    }





                    // The old row is closed before this one opens. If the old row is this same
                    // holder, it closes and then opens again.
                    if (expandedHolder != null) {
                        doOnRequestExpandOrCollapse((VMTrashListAdapter.VMTrashViewHolder) expandedHolder, true);
                        SecureLog.info(TAG,"first mViewHolder"+ String.valueOf(expandedHolder));
                    }
                    doOnRequestExpandOrCollapse((VMTrashListAdapter.VMTrashViewHolder) mHolder, false);

                }


                return true;
            }
        });
        // Arrow tap has three cases. If a row is tracked and still open, that row closes (even
        // when it is a different row) and nothing else happens. If a row is tracked but already
        // closed, its tracking is cleared and this row opens without the action buttons being
        // rebuilt. If no row is tracked, playback stops, the action buttons are set up as on long
        // press, and this row opens.
        holder.dropDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof VMTrashViewHolder) {
                    SecureLog.infoRedacted(TAG,"onLongClick of trash drop_down_image");
                    final VMTrashViewHolder mHolder = (VMTrashViewHolder) view.getTag();
                    if (expandedHolder != null) {

                        if (expandedHolder.expandableLayout.isExpanded()) {

                            collapseExpandedLayout();
                            return;
                        } else {


                            if (expandedHolder != null) {
                                doOnRequestExpandOrCollapse((VMTrashListAdapter.VMTrashViewHolder) expandedHolder, true);
                            }

                        }

                    } else {



                         mHolder.playLayout.setVisibility(View.GONE);
                        mHolder.stopLayout.setVisibility(View.VISIBLE);

                        if (VMTrashActivity.playing) {
                            VMTrashActivity.playing = false;
                            VMTrashActivity.player.pause();
                        }
                        selectedPosition = mHolder.getAdapterPosition();
                        if (VvmApp.getConfig().isThreadMuted(messages.get(selectedPosition).getContactId())){
                            mHolder.saveLayout.setVisibility(View.GONE);
                            mHolder.callLayout.setVisibility(View.VISIBLE);
                        }
                        else {

                            if (VvmApp.getConfig().isPasscodeEnabled() && !VvmApp.getConfig().isSmsCapable()){
                                mHolder.saveLayout.setVisibility(View.GONE);
                            }
                            else {
                                mHolder.saveLayout.setVisibility(View.VISIBLE);
                            }
                            mHolder.callLayout.setVisibility(View.GONE);
                        }
                        if (VvmApp.getConfig().isSelectedContact(messages.get(selectedPosition).getLabel())||TextUtils.isEmpty(messages.get(selectedPosition).getLabel())){
                            mHolder.blockLayout.setVisibility(View.GONE);
                            mHolder.deleteLayout.setVisibility(View.GONE);
                            mHolder.saveLayout.setVisibility(View.GONE);

                        } else {
                            mHolder.blockLayout.setVisibility(View.VISIBLE);
                            mHolder.deleteLayout.setVisibility(View.VISIBLE);
                        }


                        if (expandedHolder != null) {
                            doOnRequestExpandOrCollapse((VMTrashListAdapter.VMTrashViewHolder) expandedHolder, true);
                            SecureLog.info(TAG,"first mViewHolder"+ String.valueOf(expandedHolder));
                        }
                    }

                    // Reached in both the "tracked but closed" and "nothing tracked" cases, so
                    // this row ends up open in both.
                    doOnRequestExpandOrCollapse((VMTrashListAdapter.VMTrashViewHolder) mHolder, false);


                }
            }

        });
        // Passes the record's contact id and label to setThreadTitle. selectedPosition is updated
        // for later reads too.
        holder.blockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedPosition = holder.getAdapterPosition();

                int adapterPosition = holder.getAdapterPosition();
                VvmApp.getConfig().setThreadTitle(messages.get(adapterPosition).getContactId(),messages.get(adapterPosition).getLabel());

                SecureLog.infoRedacted(TAG, "onBindViewHolder() - trashmessages.get(position)" + String.valueOf(messages.get(selectedPosition)));


            }
        });
        // The >= 0 check skips the -1 NO_POSITION value of a holder no longer bound, which would
        // otherwise make messages.get throw.
        holder.saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = holder.getAdapterPosition();

                if (selectedPosition >= 0) {

                    VvmApp.getConfig().notifyThreadUpdated(context, messages.get(selectedPosition).getContactId(), messages.get(selectedPosition).getLabel(), true);
                    SecureLog.infoRedacted(TAG, "onBindViewHolder() - trashmessages.get(position)" + String.valueOf(messages.get(selectedPosition)));

                }




            }
        });
        // Marks the record's thread read, then closes the panel of the row tracked as open.
        holder.callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = holder.getAdapterPosition();

                if (selectedPosition >= 0) {

                    VvmApp.getConfig().markThreadRead(context, messages.get(selectedPosition).getContactId());
                    expandedHolder.expandableLayout.setExpanded(false);

                    SecureLog.infoRedacted(TAG, "onBindViewHolder() - trashmessages.get(position)" + String.valueOf(messages.get(expandedPosition).getLabel()));

                }


            }
        });

        // Toggles on the shared playing flag. When idle and the record has an attachment, it sets
        // the pause icon, enables the seek bar, starts the controller and plays the decrypted file
        // into this row's controls. When idle with no attachment, it only shows a failure toast.
        // When playing, it stops and pauses.
        holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VMTrashActivity.playing) {
                    selectedPosition = holder.getAdapterPosition();
                    if (messages.get(selectedPosition).getAttachment() != null) {
                        SecureLog.info(TAG, "VoiceMail auido is not null");
                        VMTrashActivity.playing = true;
                        holder.playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.playback_pause));
                        if (holder.progressBar != null)
                            holder.progressBar.setEnabled(true);
                        if (VMTrashActivity.mediaController != null)
                            VMTrashActivity.mediaController.start();
                        // decryptVoicemail yields a playable path, and an empty result is treated
                        // as a missing file.
                        String attachmentPath = VoicemailFiles.decryptVoicemail(messages.get(selectedPosition).getAttachment());
                        if (!TextUtils.isEmpty(attachmentPath)) {
                            VMTrashActivity.player.playWithBluetooth(attachmentPath, context, holder.progressBar, holder.durationText, holder.playPauseButton);
                        } else {
                            // The inbox voicemail file name is built only to get its parent
                            // directory, whose file sizes are then logged.
                            String fileName = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
                            SecureLog.error(TAG, "File not found: " + messages.get(selectedPosition).getAttachment());
                            File directory = new File(fileName);
                            String parentDirectoryPath = directory.getParent();
                            VoicemailFiles.logFileSizes(parentDirectoryPath);

                        }

                    }
                    else{
                        if (VMTrashActivity.mediaController != null)
                            VMTrashActivity.mediaController.stop();
                        SecureLog.info(TAG, "VoiceMail auido is null");
                        Toast.makeText(context, context.getResources().getString(R.string.audio_message_fail), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Pause path: the flag and icon are reset before player.pause. The null checks
                    // and the try keep a missing player or controller from ending the handler
                    // early.
                    if (VMTrashActivity.mediaController != null)
                        VMTrashActivity.mediaController.stop();
                    try {
                        if (VMTrashActivity.mediaController != null)
                            VMTrashActivity.mediaController.stop();
                        VMTrashActivity.playing = false;
                        if (holder.playPauseButton != null)
                            holder.playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.playback_play));
                        if (VMTrashActivity.player != null)
                            VMTrashActivity.player.pause();
                    } catch (Exception e) {
                        SecureLog.error(TAG, "pauseGreeting exception: " + e.getMessage());
                    }
                }
            }
        });
        // Same action as the move icon: toggleBlockSender for this row.
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBlockSender(holder.getAdapterPosition());
            }
        });

        // Checks connectivity first and shows a check-connection toast when offline. When the
        // account is expired for the last update time and Wi-Fi is off, it shows a Wi-Fi toast.
        // Otherwise it closes the row, applies the greeting change for the record's uid and
        // removes the row.
        holder.speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (VMTrashActivity.playing)
                    VMTrashActivity.player.pause();
                if (Utils.isNetworkAvailable()) {
                    final Preferences preferences = VvmApp.getConfig();
                    NetworkState networkState = NetworkState.getInstance();
                    final UserAccount userAccount = preferences.getUserSettings(VvmApp.getConfig().getCountryCode());
                    long passcodeVersion = VvmApp.getConfig().getLastUpdateTime();
                    String countryCode = VvmApp.getConfig().getCountryCode();
                    // Both conditions must hold to block: an expired account on Wi-Fi, or a
                    // current account on cellular, both go on to the change.
                    if (userAccount.isExpired(passcodeVersion) && !networkState.isWifiConnected()) {
                        SecureLog.info(TAG, "Wifi is not connected");
                        Toast.makeText(VvmApp.getContext(), context.getResources().getString(R.string.wifi_connection_message), Toast.LENGTH_SHORT).show();
                    } else {
                        SecureLog.info(TAG, "Wifi/cellular data is connected");
                        holder.expandableLayout.setExpanded(false);
                        holder.dropDownImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_arrow_down));
                        try {
                            GreetingDatabase db = new GreetingDatabase(context);
                            db.applyGreetingChange(messages.get(position).getUid(), passcodeVersion, countryCode);
                            // The record is removed from the list before notifyItemRemoved so
                            // getItemCount already matches when RecyclerView updates. If
                            // applyGreetingChange throws, the list and tracking are left unchanged
                            // and only a log line is written.
                            messages.remove(position);

                            expandedPosition = -1;
                            expandedHolder = null ;
                            notifyItemRemoved(position);


                        } catch (Exception e) {
                            SecureLog.info(TAG, "Exception : " + e.getMessage());
                        }
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });



        // Flips the speaker setting between "0" and "1" together with its icon. If audio is
        // playing and the play/pause button does not show the play image, the audio is paused, the
        // player is reset and the same decrypted file plays again into this row. Any exception,
        // including a drawable that is not a BitmapDrawable, is caught and logged.
        holder.speakerToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try { String defaultAudioSetting = audioSettings.getGreetingType();
                    SecureLog.info(TAG, "Change defaultAudioSetting" + defaultAudioSetting);
                    if (defaultAudioSetting.equals("0")) {
                        if (VvmApp.getConfig().isTablet()) {
                            holder.speakerToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.electronic_volume_max));
                        } else {
                            holder.speakerToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.device_access_volume_up));
                        }

                        audioSettings.setGreetingType("1");
                    } else {
                        holder.speakerToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.device_access_volume_muted));
                        audioSettings.setGreetingType("0");
                    }
                    // The button's current bitmap is compared pixel by pixel with the play icon
                    // through Bitmap.sameAs. A match means the button shows "play", and then no
                    // restart happens.
                    Bitmap playImage = ((BitmapDrawable) holder.playPauseButton.getDrawable()).getBitmap();
                    Bitmap pauseImage = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.playback_play)).getBitmap();

                    if (VMTrashActivity.playing && !playImage.sameAs(pauseImage)) {
                        SecureLog.info(TAG, "Playing voice message is true");
                        VMTrashActivity.player.pause();
                        VMTrashActivity.player.reset();
                        if (holder.progressBar != null)
                            holder.progressBar.setEnabled(true);
                        selectedPosition = holder.getAdapterPosition();
                        String attachmentPath = VoicemailFiles.decryptVoicemail(messages.get(selectedPosition).getAttachment());
                        if (!TextUtils.isEmpty(attachmentPath)) {
                            VMTrashActivity.player.playWithBluetooth(attachmentPath, context, holder.progressBar, holder.durationText, holder.playPauseButton);
                        } else {
                            String fileName = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
                            SecureLog.error(TAG, "File not found: " + messages.get(selectedPosition).getAttachment());
                            File directory = new File(fileName);
                            String parentDirectoryPath = directory.getParent();
                            VoicemailFiles.logFileSizes(parentDirectoryPath);

                        }
                    } else
                        SecureLog.info(TAG, "Playing voice message is false");


                } catch (Exception e) {
                    SecureLog.info(TAG, "toggleSpeaker exception: " + e.getMessage());
                }
            }
        });
        // Row tap: if any row is open, even another one, that row closes and the tap does nothing
        // else. Otherwise the message is marked read through fetchVoiceMail. A local attachment
        // then opens the row ready to play, or stops audio that is already playing. A missing
        // attachment starts a download behind a progress dialog.
        holder.messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof VMTrashViewHolder) {
                    VMTrashViewHolder mHolder = (VMTrashViewHolder) view.getTag();

                    selectedPosition = holder.getAdapterPosition();
                    SecureLog.info(TAG, "vm_message_content onClick");
                    String attachment = messages.get(selectedPosition).getAttachment();
                    // The text shown in the transcript area comes from getCallbackNumber.
                    String transcript = messages.get(selectedPosition).getCallbackNumber();

                    if (expandedHolder != null && expandedHolder.expandableLayout.isExpanded()) {
                        collapseExpandedLayout();

                    } else {
                        final MessageStore db = new MessageStore(VvmApp.getContext());

                        if (attachment != null) {
                            if (!VMTrashActivity.playing) {
                                mHolder.playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.playback_play));

                                if (VvmApp.getConfig().isTablet()) {
                                    mHolder.speakerToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.electronic_volume_max));
                                } else {
                                    mHolder.speakerToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.device_access_volume_up));
                                }
                                mHolder.senderName.setTypeface(Typeface.DEFAULT);
                                mHolder.dateText.setTypeface(Typeface.DEFAULT);
                                fetchVoiceMail(messages.get(selectedPosition).getUid());

                                // Formats seconds as m:ss. Example: 125 s gives toMinutes 2 and
                                // 125 - 120 = 5, so "2:05". A duration of 0 leaves the existing
                                // text.
                                if (messages.get(selectedPosition).getDuration() != 0) {
                                    holder.durationText.setText(String.format("%d:%02d",
                                            TimeUnit.SECONDS.toMinutes(messages.get(selectedPosition).getDuration()),
                                            TimeUnit.SECONDS.toSeconds(messages.get(selectedPosition).getDuration()) -
                                                    TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(messages.get(selectedPosition).getDuration()))));
                                }


                                // The file is decrypted here only so its path can be logged.
                                SecureLog.infoRedacted(TAG, "attachmentPath : " + VoicemailFiles.decryptVoicemail(attachment));


                                mHolder.playLayout.setVisibility(View.VISIBLE);
                                mHolder.stopLayout.setVisibility(View.GONE);




                                mHolder.transcriptLayout.setVisibility(View.GONE);


                                // The other open row closes first, then this row opens with the
                                // play layout shown and the transcript hidden.
                                if (expandedHolder != null) {
                                    doOnRequestExpandOrCollapse((VMTrashListAdapter.VMTrashViewHolder) expandedHolder, true);
                                }
                                doOnRequestExpandOrCollapse((VMTrashListAdapter.VMTrashViewHolder) mHolder, false);
                            } else {
                                // Tapping while audio plays only stops it and does not open the
                                // row.
                                if (VMTrashActivity.mediaController != null)
                                    VMTrashActivity.mediaController.stop();
                                if (VMTrashActivity.mediaController != null)
                                    VMTrashActivity.mediaController.stop();
                                VMTrashActivity.playing = false;
                                VMTrashActivity.player.pause();


                            }
                        } else {
                            try {
                                // The voicemail audio is not stored locally: show a progress loader and download it
                                pendingMessage = new MessageRecord();
                                mHolder.senderName.setTypeface(Typeface.DEFAULT);
                                mHolder.dateText.setTypeface(Typeface.DEFAULT);
                                fetchVoiceMail(messages.get(selectedPosition).getUid());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    VMTrashActivity.progressDialog = new ProgressDialog(context);
                                }
                                VMTrashActivity.progressDialog.setMessage(context.getResources().getString(R.string.loading_text));
                                VMTrashActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                VMTrashActivity.progressDialog.setIndeterminate(true);
                                VMTrashActivity.progressDialog.show();
                                SecureLog.infoRedacted(TAG, "attachmentPath null : downloading VM");
                                // Only the uid is copied into pendingMessage before the download
                                // request is sent.
                                pendingMessage.setUid(messages.get(selectedPosition).getUid());
                                getAudioFromServer(pendingMessage);
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }

                        // Runs for every branch that did not close a row, including the download
                        // path. A non-empty callback number is shown and made visible there.
                        if (!TextUtils.isEmpty(transcript)) {
                            mHolder.transcriptText.setText(messages.get(selectedPosition).getCallbackNumber());
                            mHolder.transcriptLayout.setVisibility(View.VISIBLE);
                        } else
                            mHolder.transcriptLayout.setVisibility(View.GONE);


                    }


                }
            }
        });
        // Tapping the transcript passes the record's callback number to setDefaultSearch.
        holder.transcriptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VvmApp.getConfig().setDefaultSearch(messages.get(holder.getAdapterPosition()).getCallbackNumber());
            }
        });
        // Same call as the block layout: setThreadTitle with the record's contact id and label.
        holder.callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int adapterPosition = holder.getAdapterPosition();
                VvmApp.getConfig().setThreadTitle(messages.get(adapterPosition).getContactId(),messages.get(adapterPosition).getLabel());

            }
        });
        // Same action as the delete layout: toggleBlockSender for this row.
        holder.moveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBlockSender(holder.getAdapterPosition());
            }
        });
        // This sets selectedPosition to this holder's own position at click time before reading
        // it.
        holder.spareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The panel is closed first, and opened again below only when playback starts.
                holder.expandableLayout.setExpanded(false);

                selectedPosition = holder.getAdapterPosition();
                String attachment = messages.get(selectedPosition).getAttachment();

                // With a local attachment and nothing playing, this starts playback at once: it
                // starts the controller, sets the flag, opens the panel with the play layout, sets
                // the pause icon, marks the message read and plays the decrypted file. If audio is
                // already playing, it stops and pauses instead.
                if (attachment != null) {
                    if (!VMTrashActivity.playing) {
                        if (VMTrashActivity.mediaController != null)
                            VMTrashActivity.mediaController.start();
                        VMTrashActivity.playing = true;
                        holder.expandableLayout.setExpanded(true);
                        holder.playLayout.setVisibility(View.VISIBLE);
                        holder.stopLayout.setVisibility(View.GONE);

                        holder.playPauseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.playback_pause));
                        holder.senderName.setTypeface(Typeface.DEFAULT);
                        holder.dateText.setTypeface(Typeface.DEFAULT);
                        fetchVoiceMail(messages.get(selectedPosition).getUid());
                        String attachmentPath = VoicemailFiles.decryptVoicemail(attachment);
                        if (!TextUtils.isEmpty(attachmentPath)) {
                            VMTrashActivity.player.playWithBluetooth(attachmentPath, context, holder.progressBar, holder.durationText, holder.playPauseButton);
                        } else {
                            String fileName = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
                            SecureLog.error(TAG, "File not found: " + attachment);
                            File directory = new File(fileName);
                            String parentDirectoryPath = directory.getParent();
                            VoicemailFiles.logFileSizes(parentDirectoryPath);

                        }
                        // The transcript area follows the callback number: it is shown with that
                        // text when set and hidden when empty.
                        if (!TextUtils.isEmpty(messages.get(selectedPosition).getCallbackNumber())) {
                            holder.transcriptText.setText(messages.get(selectedPosition).getCallbackNumber());
                            holder.transcriptLayout.setVisibility(View.VISIBLE);
                        } else
                            holder.transcriptLayout.setVisibility(View.GONE);
                    } else {
                        if (VMTrashActivity.mediaController != null)
                            VMTrashActivity.mediaController.stop();
                        VMTrashActivity.playing = false;
                        VMTrashActivity.player.pause();


                    }
                } else {

                    try {


                        // Download path for the spare action. It also copies the alias and sets
                        // downloadMode to 1 before asking the service for the audio.
                        pendingMessage = new MessageRecord();
                        SecureLog.debug("...loader..", "uid:" + pendingMessage.getUid());
                        holder.senderName.setTypeface(Typeface.DEFAULT);
                        holder.dateText.setTypeface(Typeface.DEFAULT);
                        fetchVoiceMail(messages.get(selectedPosition).getUid());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            VMTrashActivity.progressDialog = new ProgressDialog(context);
                        }
                        VMTrashActivity.progressDialog.setMessage(context.getResources().getString(R.string.loading_text));
                        VMTrashActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        VMTrashActivity.progressDialog.setIndeterminate(true);
                        VMTrashActivity.progressDialog.show();
                        pendingMessage.setUid(messages.get(selectedPosition).getUid());
                        pendingMessage.setAlias(messages.get(selectedPosition).getAlias());
                        downloadMode = 1;
                        getAudioFromServer(pendingMessage);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }

                }

            }
        });
    }



    /**
     * Builds and shows the delete confirmation. The row position, uid and identity are read when
     * the dialog opens and are used unchanged when OK is pressed. Playback is stopped and the
     * shared flag cleared before the dialog appears.
     */
    public void showDeleteDialog(final VMTrashViewHolder holder) {
        int position = holder.getAdapterPosition();
        final int uid = messages.get(position).getUid();
        // getIdentity is passed as the version to both the server lookup in
        // deleteMessageFromServer and updateGreetingType.
        final long passcodeVersion = messages.get(position).getIdentity();
        if (VMTrashActivity.mediaController != null)
            VMTrashActivity.mediaController.stop();
        VMTrashActivity.playing = false;
        final Preferences preferences = VvmApp.getConfig();
        final NetworkState networkState = NetworkState.getInstance();

        final UserAccount userAccount = preferences.getUserSettings( VvmApp.getConfig().getCountryCode());
        // The expiry check on OK uses the account from the country code and the last update time
        // read here.
        final long versionCode = VvmApp.getConfig().getLastUpdateTime();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_vm_message_title);
        builder.setMessage(R.string.delete_vm_greeting_message);
        // Not cancelable, so only the OK or Cancel button closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An expired account without Wi-Fi gets a toast and a dismissed dialog, and the
                // record stays in the list. Any other case deletes it.
                if (userAccount.isExpired(versionCode) && !networkState.isWifiConnected()) {
                    SecureLog.info(TAG, "Wifi is not connected");
                    Toast.makeText(VvmApp.getContext(), context.getResources().getString(R.string.wifi_message), Toast.LENGTH_SHORT).show();
                    if (VMTrashListAdapter.this.dialog != null) {
                        VMTrashListAdapter.this.dialog.dismiss();
                    }
                } else {
                    SecureLog.info(TAG, "Wifi/cellular data is connected");
                    // The local list entry is removed first. The server delete is requested (its
                    // record looked up while still type 2) and the greeting row is updated before
                    // notifyItemRemoved tells RecyclerView about the removal.
                    messages.remove(position);
                    deleteMessageFromServer(uid,passcodeVersion);
                    GreetingDatabase db =new GreetingDatabase(VvmApp.getContext());
                    // The greeting row for this uid is set to type 6 with the same identity used
                    // for the server lookup.
                    db.updateGreetingType(String.valueOf(uid), 6,passcodeVersion);
                    holder.dropDownImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_arrow_down));
                    notifyItemRemoved(position);

                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                VMTrashListAdapter.this.dialog.dismiss();
            }
        });
        // Stored in the field so the Cancel handler, which gets its own dialog parameter,
        // dismisses it through the adapter.
        dialog = builder.create();
        dialog.show();

    }



    /**
     * Plays an attachment into the open row's seek bar, duration text and play button, not into a
     * row chosen by the caller. expandedHolder must be set when the path is non-empty, otherwise
     * dereferencing it throws.
     */
    public void playAttachment(String attachment) {
        if (VMTrashActivity.mediaController != null)
            VMTrashActivity.mediaController.start();
        VMTrashActivity.playing = true;
        String attachmentPath = VoicemailFiles.decryptVoicemail(attachment);

        if (!TextUtils.isEmpty(attachmentPath)) {
            VMTrashActivity.player.playWithBluetooth(attachmentPath, context, expandedHolder.progressBar, expandedHolder.durationText, expandedHolder.playPauseButton);
        } else {
            String fileName = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
            SecureLog.error(TAG, "File not found: " + attachment);
            File directory = new File(fileName);
            String parentDirectoryPath = directory.getParent();
            VoicemailFiles.logFileSizes(parentDirectoryPath);

        }
    }




    /**
     * Deletes the message with the given uid from the server's trash folder.
     */
    private void deleteMessageFromServer(int uid, long passcodeVersion) {
        try {
            MessageStore db = new MessageStore(context);
            String folderName = Utils.getInstance().getMailBoxTrash();
            AttachedMessageController attachedMessageController = new AttachedMessageController(context);


            ArrayList<MessageRecord> items = new ArrayList<>();

            SecureLog.debug("-->", "getCheckedItemIds - " + uid);
            MessageRecord record = db.getType2MessageByUid(String.valueOf(uid),passcodeVersion);
            if (record != null) {
                items.add(record);
            }

            attachedMessageController.startDeletingMessages(folderName, items,  "VMTrashListAdapter", 2);


        } catch (Exception exp) {
            SecureLog.debug("VMTrashListAdapter", "deleteMessagefromServer exception: " + exp.getMessage());
        }
    }

    /**
     * Asks the IMAP service to download the attachment of the given message.
     */
    private void getAudioFromServer(MessageRecord currentMessage) {
        Intent attachedMessageIntent = new Intent(context, ImapInterfaceService.class);
        // The service selection is sent as the enum ordinal, so the receiver must decode it with
        // the same enum order.
        attachedMessageIntent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_DOWNLOAD_ATTACHMENTS.ordinal());
        attachedMessageIntent.putExtra("com.movius.ATTACHED_INBOX", currentMessage.getUid());
        attachedMessageIntent.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
        attachedMessageIntent.putExtra("com.movius.ATTACHED_TYPE", "INBOX");
        SecureLog.debug("..inbox frag..", "uid :" + currentMessage.getUid());
        ImapInterfaceService.enqueueImapWork(context, attachedMessageIntent);
        SecureLog.infoRedacted(TAG, "getAudioFromServer() ");
    }

    /**
     * Marks the message as read locally and updates its flags on the server.
     */
    private void fetchVoiceMail(int uid) {
        MessageStore db = new MessageStore(context);
        String folderName = Utils.getInstance().getMailBoxInbox();
        AttachedMessageController attachedMessageController = new AttachedMessageController(context);


        ArrayList<MessageRecord> items = new ArrayList<>();

        SecureLog.debug("-->", "getCheckedItemIds - " + uid);
        long lastUpdate = VvmApp.getConfig().getLastUpdateTime();
        MessageRecord record = db.getType2MessageByUid(String.valueOf(uid),lastUpdate);
        if (record != null) {
            items.add(record);
        }

        db.updateReadType(uid + "",true,lastUpdate);


        attachedMessageController.startFlagsUpdate(folderName, items, FlagType.UNHEARD, true, "VMTrashListAdapter", 2);
    }

    /**
     * For a non-empty label that is not the selected contact, the whole record goes to
     * applyBranding. Otherwise the label, which may be empty, goes to setNotificationSound.
     */
    private void toggleBlockSender(int position) {
        if (!VvmApp.getConfig().isSelectedContact(messages.get(position).getLabel()) && !TextUtils.isEmpty(messages.get(position).getLabel())) {
            VvmApp.getConfig().applyBranding(messages.get(position));
        } else {
            VvmApp.getConfig().setNotificationSound(messages.get(position).getLabel());
        }
    }



    /**
     * Writes the selected record's duration into the open row as m:ss. Example: 59 s gives "0:59".
     * The expandedHolder check comes first, so with no open row selectedPosition is never read. A
     * zero duration leaves the text unchanged.
     */
    public void updateDurationText() {
        if (expandedHolder != null && messages.get(selectedPosition).getDuration() != 0)
            expandedHolder.durationText.setText(String.format("%d:%02d",
                    TimeUnit.SECONDS.toMinutes(messages.get(selectedPosition).getDuration()),
                    TimeUnit.SECONDS.toSeconds(messages.get(selectedPosition).getDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(messages.get(selectedPosition).getDuration()))));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * The item id is the record's row id, not its position.
     */
    @Override
    public long getItemId(int position) {
        return messages.get(position).getRowId();
    }
}
