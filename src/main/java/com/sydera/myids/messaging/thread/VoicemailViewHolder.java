/*
 * Binds one voicemail thread row: it wires the row's buttons to the inherited listener and fills
 * in the callback number and m:ss duration on bind. On expansion it shows or hides the play
 * controls and contact actions, and on collapse it calls resetView. resetView stops and releases
 * the player held in static MessageThreadListAdapter fields and clears isPlaying, so collapsing
 * any row ends playback shared by all rows. updateDetailsVisibility switches between the voicemail
 * details panel and the regular expandable panel according to thread.isMuted().
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.log.SecureLog;
import app.thread.ThreadModel;
import app.audio.ResourcePrefs;
import app.voicemail.VvmUtil;

import com.sydera.multilineforintune.R;
import com.sydera.myids.service.receivers.HeadphoneControlReceiver;
import com.sydera.myids.ui.util.ContactsUtil;

import java.util.concurrent.TimeUnit;

/**
 * Row holder for a voicemail thread item. Playback state lives in the static MessageThreadListAdapter
 * fields, so every holder reads and stops the same player.
 */
public class VoicemailViewHolder extends BaseThreadViewHolder {
    private final String TAG = "VVMViewHolder";
    protected ImageView playPauseButton;
    protected ImageView messageIcon;
    protected ImageView speakerIcon;
    protected SeekBar seekBar;
    protected TextView durationText;
    protected LinearLayout detailsLayout;
    protected TextView callbackText;
    protected TextView callbackDescriptionText;
    protected LinearLayout playLayout;
    protected ImageView callButton;
    protected ImageView deleteButton;
    protected LinearLayout callbackLayout;
    protected LinearLayout vmDetailsLayout;
    protected LinearLayout expandableLinearLayout;
    /**
     * Each holder has its own instance; resetView writes a greeting type through it every time the
     * row collapses.
     */
    protected ResourcePrefs stateHelper = new ResourcePrefs();
    /**
     * The thread from the previous bindThread call, kept so that the next bind can tell whether
     * the holder is being rebound to the same thread.
     */
    private ThreadModel boundThread;
    public VoicemailViewHolder(View view, Activity mContext, int viewType) {
        super(view, mContext, viewType);
        playPauseButton = view.findViewById(R.id.playPauseImageView);
        messageIcon = view.findViewById(R.id.vm_message);
        speakerIcon = view. findViewById(R.id.vm_speaker);
        seekBar = view.findViewById(R.id.details_seekbar);
        durationText = view.findViewById(R.id.details_duration);
        detailsLayout = view.findViewById(R.id.details_layout);
        callbackText = view.findViewById(R.id.callback);
        callbackDescriptionText =  view.findViewById(R.id.callback_desc);
        playLayout = view.findViewById(R.id.playVMLayout);
        callButton = view.findViewById(R.id.vm_call);
        deleteButton = view.findViewById(R.id.vm_delete);
        callbackLayout = view.findViewById(R.id.callbacklayout);
        vmDetailsLayout = view.findViewById(R.id.vm_details_layout);
        expandableLinearLayout = view.findViewById(R.id.expandable_linear_layout);

        // Each click handler below forwards to the inherited listener only when it is non-null, so
        // taps made before a listener is attached do nothing.
        callbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onDialClick();
                }
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onCallClick();
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onDeleteClick();
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onTogglePlayback();
                }
            }
        });

        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onSelect();
                }
            }
        });
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onViewMessage();
                }
            }
        });
        speakerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onToggleSpeaker();

                }
            }
        });
    }
    /**
     * Stops all shared playback. While isPlaying is set, it first points the speaker icon at
     * headphones or the speaker phone, depending on whether a wired headset is connected. It then
     * stops audioHelper if one exists, stops and releases voicePlayer, and clears isPlaying.
     */
    private void resetView(ThreadModel thread) {

            if(MessageThreadListAdapter.isPlaying){
                if(HeadphoneControlReceiver.getInstance().isWiredHeadsetConnected()) {
                    speakerIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_headphones));
                } else {
                    speakerIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_speaker_phone));
                }
            }

            stateHelper.setGreetingType("1");
            if(MessageThreadListAdapter.audioHelper != null){
                MessageThreadListAdapter.audioHelper.stop();
            }
            SecureLog.info(TAG, "detailsDuration 0: " + durationText.getText().toString());
            // voicePlayer is used without a null check, so it must already exist whenever any row
            // collapses.
            MessageThreadListAdapter.voicePlayer.stop();
            MessageThreadListAdapter.voicePlayer.release();
            // Cleared last, because the icon branch above reads the flag's earlier value.
            MessageThreadListAdapter.isPlaying = false;

    }

    @Override
    public void bindThread(ThreadModel thread) {
        super.bindThread(thread);
        // The speaker icon is reset on every bind, even when no callback number is present.
        VvmUtil.updateAudioIcon(speakerIcon, R.drawable.ic_speaker_muted, R.drawable.ic_speaker_phone);

        // On the first bind boundThread is null, so sameThread is false; after that, equality is
        // decided by ThreadModel.equals.
        boolean sameThread = boundThread != null && boundThread.equals(thread);
        boundThread = thread;
        // With a null callback number, the callback text, play icon and duration are not touched,
        // so they keep whatever an earlier bind of this recycled holder set.
        if (thread.getCallbackNumber() != null) {
            callbackText.setText(thread.getCallbackNumber());
            // Skipped while playback is active and the holder is rebound to the same thread, so the
            // play icon and duration shown during playback are not overwritten by a rebind.
            if (!MessageThreadListAdapter.isPlaying || !sameThread) {
                playPauseButton.setImageDrawable(getContext().getDrawable(R.drawable.ic_play_vm));
                // Splits the seconds into minutes and leftover seconds; for example, 125 gives 2
                // minutes and 125 - 120 = 5 seconds, shown as "2:05".
                durationText.setText(String.format("%d:%02d",
                        TimeUnit.SECONDS.toMinutes(thread.getDuration()),
                        TimeUnit.SECONDS.toSeconds(thread.getDuration()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(thread.getDuration()))
                ));
            }
        }


    }

    @Override
    public void bindExpansion(boolean isExpanded, ThreadModel thread) {
        super.bindExpansion(isExpanded, thread);
        if (isExpanded) {
            int viewType = getViewType();
            // Rows of view type 0 never show the play controls; every other type shows them.
            if (viewType == 0) {
                playLayout.setVisibility(View.GONE);
            } else {
                // Call and contact actions are hidden for private or empty numbers; nothing here
                // makes them visible again for other numbers.
                if (ContactsUtil.isPrivateCall(thread.getPhoneNumber()) || TextUtils.isEmpty(thread.getPhoneNumber())) {
                    callLayout.setVisibility(View.GONE);
                    addContactLayout.setVisibility(View.GONE);
                    updateContactLayout.setVisibility(View.GONE);
                    viewContactLayout.setVisibility(View.GONE);
                    viewDetailsLayout.setVisibility(View.GONE);

                }
                playLayout.setVisibility(View.VISIBLE);
            }
            // Runs after the play layout is set, so the muted/non-muted panel choice is applied
            // last.
            updateDetailsVisibility(thread);

        } else {
            // Collapsing a row stops playback for every row, not just this one, because the player
            // state is static.
            resetView(thread);

        }
    }

    /**
     * A null thread leaves every view unchanged. A muted thread shows vmDetailsLayout instead of
     * expandableLinearLayout, sets the speaker icon according to the wired-headset state, and
     * shows the callback row only when the callback number is non-empty; any other thread gets the
     * reverse panel visibility.
     */
    public void updateDetailsVisibility(ThreadModel thread) {
        if(thread != null) {
            if (thread.isMuted()) {
                expandableLinearLayout.setVisibility(View.GONE);
                vmDetailsLayout.setVisibility(View.VISIBLE);
                if(HeadphoneControlReceiver.getInstance().isWiredHeadsetConnected()) {
                    speakerIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_headphones));
                } else {
                    speakerIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_speaker_phone));
                }
                if(!TextUtils.isEmpty(thread.getCallbackNumber())) {
                    callbackLayout.setVisibility(View.VISIBLE);
                } else {
                    callbackLayout.setVisibility(View.GONE);
                }
            } else {
                expandableLinearLayout.setVisibility(View.VISIBLE);
                vmDetailsLayout.setVisibility(View.GONE);
            }
        }
    }
}
