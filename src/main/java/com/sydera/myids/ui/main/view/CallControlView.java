/*
 * Builds an icon-only call control from a control-type string given in the layout XML. The string
 * is looked up in two parallel static tables: iconResources gives the drawable, and controlTypes
 * gives the CallControlType that getControlType returns, so both tables must carry the same keys.
 * Taps on the icon are forwarded to this view's performClick. The touch listeners observe events
 * without consuming them.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydera.multilineforintune.R;
import app.valritor.AppStyleables;

import java.util.HashMap;

public class CallControlView extends LinearLayout {
    private static final String TAG = "CallControlView";

    private Context context;

    private ImageView iconView;

    private String controlTypeString;

    /**
     * Hash map for resources for call control icons
     */
    static HashMap<String, Integer> iconResources = new HashMap<String, Integer>();

    static {
        // Both tables hold the same twenty keys. They differ from CMControlView's keys: here the
        // transfer controls are Transfer and TransferCall, Remind, Message, Received, VoiceMail,
        // Video and Record are also accepted, and Bluetooth and More are absent.
        iconResources.put("Speaker", R.drawable.call_speaker_button);
        iconResources.put("Mic", R.drawable.call_mute_button);
        iconResources.put("DialPad", R.drawable.call_numpad_button);
        iconResources.put("Hold", R.drawable.call_hold_button);
        iconResources.put("Add", R.drawable.call_inform_button);
        iconResources.put("Transfer", R.drawable.call_transfer_button);
        iconResources.put("PickUp", R.drawable.ic_action_call_answer);
        iconResources.put("HangUp", R.drawable.ic_action_call_complete);
        iconResources.put("Remind", R.drawable.ic_action_call_remind);
        iconResources.put("Message", R.drawable.ic_action_call_message);
        iconResources.put("Received", R.drawable.call_received_button);
        iconResources.put("VoiceMail", R.drawable.call_voicemail_button);
        iconResources.put("Merge", R.drawable.call_merge_button);
        iconResources.put("TransferCall", R.drawable.ic_action_call_transfer_call);
        iconResources.put("Video", R.drawable.incall_btn_acceptvideo);
        iconResources.put("Record", R.drawable.newincall_edit);
        iconResources.put("Reject", R.drawable.ic_action_call_hangup);
        iconResources.put("Swap", R.drawable.call_swap_button);
        iconResources.put("Abort", R.drawable.incall_btn_lookup);
        iconResources.put("Confirm", R.drawable.ic_message_active);
    }

    /**
     * Adding a control needs an entry here and in iconResources under the same key, or its icon or
     * its type will be missing.
     */
    static HashMap<String, CallControlType> controlTypes = new HashMap<String, CallControlType>();

    static {
        controlTypes.put("Speaker", CallControlType.SPEAKER);
        controlTypes.put("Mic", CallControlType.MIC);
        controlTypes.put("DialPad", CallControlType.DIALPAD);
        controlTypes.put("Hold", CallControlType.HOLD);
        controlTypes.put("Add", CallControlType.ADD);
        controlTypes.put("Transfer", CallControlType.TRANSFER);
        controlTypes.put("PickUp", CallControlType.PICKUP);
        controlTypes.put("HangUp", CallControlType.HANGUP);
        controlTypes.put("Remind", CallControlType.REMIND);
        controlTypes.put("Message", CallControlType.MESSAGE);
        controlTypes.put("Received", CallControlType.RECEIVED);
        controlTypes.put("VoiceMail", CallControlType.VOICEMAIL);
        controlTypes.put("Merge", CallControlType.MERGE);
        controlTypes.put("TransferCall", CallControlType.TRANSFER_CALL);
        controlTypes.put("Video", CallControlType.VIDEO);
        controlTypes.put("Record", CallControlType.RECORD);
        controlTypes.put("Reject", CallControlType.REJECT);
        controlTypes.put("Swap", CallControlType.SWAP);
        controlTypes.put("Abort", CallControlType.ABORT);
        controlTypes.put("Confirm", CallControlType.CONFIRM);
    }

    public CallControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // context must be set before initView, which reads the styled attributes through it.
        this.context = context;
        initView(attrs);
    }

    public CallControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_call_control, this);

        // Only index 1, the control-type string, is read here; the array is recycled in finally
        // even if the read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.ControlStyleables.ControlView, 0, 0);
        try {
            controlTypeString = a.getString(1);
        }
        finally {
            if (a != null) {
                a.recycle();
            }
        }
        setClickable(true);
        iconView = (ImageView) findViewById(R.id.call_control_icon);
        // A missing or unknown string yields null, and the layout's default image is kept.
        Integer resourceId = iconResources.get(controlTypeString);
        if (null != resourceId) {
            iconView.setImageResource(resourceId);
        }

        // Returning false leaves the touch unconsumed, so the ImageView's normal press handling
        // and its click listener still run.
        iconView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }

                return false;
            }
        });

        iconView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                performClick();
            }
        });

        // The owning screen's listener replaces this one when it calls setOnClickListener; until
        // then a click does nothing.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });

        // This also returns false, so LinearLayout's own touch handling still turns a tap on the
        // background into a click.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Returns null when the string is absent or not a key, instead of throwing.
     */
    public CallControlType getControlType() {
        return controlTypes.get(controlTypeString);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The icon has its own click listener, so it is disabled too; a disabled ImageView neither
        // fires that listener on a tap nor shows its enabled drawable state.
        iconView.setEnabled(enabled);
    }

    public enum CallControlType {
        SPEAKER, MIC, DIALPAD, HOLD, ADD,
        TRANSFER, PICKUP, HANGUP, REMIND,
        MESSAGE, RECEIVED, VOICEMAIL, MERGE, TRANSFER_CALL, VIDEO, RECORD, REJECT,
        SWAP, ABORT, CONFIRM
    }
}
