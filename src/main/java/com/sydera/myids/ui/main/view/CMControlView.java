/*
 * Builds one in-call control button, an icon with an optional caption, from a control-type string
 * given in the layout XML. Outside the layout editor, construction inflates the shared layout,
 * reads the control-type string and an optional style index from the styled attributes, and looks
 * the string up in the static buttonConfigs table. That table sets the icon, the caption and the
 * CMControlType that getControlType later returns. Taps on the icon or caption are forwarded to
 * this view's performClick, so one click listener set on the whole control receives them.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import app.valritor.AppStyleables;

import java.util.HashMap;

public class CMControlView extends LinearLayout {
    private static final String TAG = "CMControlView";

    private Context context;

    private LinearLayout container;
    private ImageView iconView;
    private TextView textView;

    private String controlTypeString;

    private boolean selected = false;

    /**
     * Stays -1 unless the style attribute at index 0 is present in the XML.
     */
    private int styleIndex = -1;


    /**
     * Button configurations for all the control type buttons
     */
    static HashMap<String, ButtonConfig> buttonConfigs = new HashMap<String, ButtonConfig>();

    static {
        // Keys must match the XML control-type string exactly, including case. Some keys share
        // looks but differ in type: PickUp and Confirm use the same icon and caption, as do Reject
        // and Abort, while HardTransfer maps to TRANSFER and SoftTransfer to TRANSFER_CALL.
        buttonConfigs.put("Bluetooth", new ButtonConfig(R.drawable.ic_bluetooth_black, R.string.bluetooth_text, CMControlType.BLUETOOTH));
        buttonConfigs.put("Speaker", new ButtonConfig(R.drawable.incall_btn_speaker, R.string.speaker_text, CMControlType.SPEAKER));
        buttonConfigs.put("Mic", new ButtonConfig(R.drawable.incall_btn_mute, R.string.mute_text, CMControlType.MIC));
        buttonConfigs.put("DialPad", new ButtonConfig(R.drawable.incall_btn_dialpad, R.string.dialpad_text, CMControlType.DIALPAD));
        buttonConfigs.put("Hold", new ButtonConfig(R.drawable.incall_btn_hold, R.string.hold_text, CMControlType.HOLD));

        buttonConfigs.put("Add", new ButtonConfig(R.drawable.incall_btn_add, R.string.add_text, CMControlType.ADD));
        buttonConfigs.put("HardTransfer", new ButtonConfig(R.drawable.incall_btn_hard_transfer, R.string.hard_transfer_caption, CMControlType.TRANSFER));
        buttonConfigs.put("PickUp", new ButtonConfig(R.drawable.incall_btn_register_accept, R.string.connect_text, CMControlType.PICKUP));
        // HangUp is the only entry with a null caption, which makes initView hide the text view.
        buttonConfigs.put("HangUp", new ButtonConfig(R.drawable.dark_call_hangup, null, CMControlType.HANGUP));
        buttonConfigs.put("Merge", new ButtonConfig(R.drawable.incall_btn_merge, R.string.merge_text, CMControlType.MERGE));
        buttonConfigs.put("SoftTransfer", new ButtonConfig(R.drawable.incall_btn_soft_transfer, R.string.soft_transfer_caption, CMControlType.TRANSFER_CALL));
        buttonConfigs.put("Reject", new ButtonConfig(R.drawable.incall_btn_register_cancel, R.string.cancel_text, CMControlType.REJECT));
        buttonConfigs.put("Swap", new ButtonConfig(R.drawable.incall_btn_swap, R.string.swap_text, CMControlType.SWAP));
        buttonConfigs.put("Abort", new ButtonConfig(R.drawable.incall_btn_register_cancel, R.string.cancel_text, CMControlType.ABORT));
        buttonConfigs.put("Confirm", new ButtonConfig(R.drawable.incall_btn_register_accept, R.string.connect_text, CMControlType.CONFIRM));
        buttonConfigs.put("More", new ButtonConfig(R.drawable.ic_more_black, R.string.more_text, CMControlType.MORE));

    }


    public CMControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor only the layout is inflated; attribute reading, icon lookup and
        // listener wiring are skipped, so context and the child view fields stay null.
        if (isInEditMode()) {
            inflateLayout(attrs);
        } else {
            // context is stored before initView because the styled attributes are read through it.
            this.context = context;
            initView(attrs);
        }
    }

    public CMControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            inflateLayout(attrs);
        } else {
            this.context = context;
            initView(attrs);
        }
    }

    private void inflateLayout(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_cm_control, this);

    }

    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_cm_control, this);
        // Index 1 holds the control-type string and index 0 the style integer; the array is
        // recycled in the finally block so it is released even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.ControlStyleables.ControlView, 0, 0);
        try {
            controlTypeString = a.getString(1);
            if (a.hasValue(0)) {
                styleIndex = a.getInt(0, -1);
            }
        }
        finally {
            if (a != null) {
                a.recycle();
            }
        }
        setClickable(true);
        iconView = (ImageView) findViewById(R.id.cm_control_icon);
        textView = (TextView) findViewById(R.id.cm_control_text);
        container = (LinearLayout) findViewById(R.id.cm_control);

        // An unknown or missing control-type string gives null here, leaving whatever icon and
        // text the inflated layout already shows.
        final ButtonConfig button = buttonConfigs.get(controlTypeString);
        if (null != button) {
            iconView.setImageResource(button.iconRes);
            if (null != button.textRes) {
                textView.setText(button.textRes);
                switch (styleIndex) {
                    case 0:
                        break;
                }
            } else {
                // GONE rather than INVISIBLE, so the icon-only HangUp button reserves no space for
                // a caption.
                textView.setVisibility(View.GONE);
            }
        }

        // Forwarding to this view's performClick means a tap on either child runs whatever
        // listener was later set on the whole control.
        iconView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                performClick();
            }
        });

        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                performClick();
            }
        });

        // Placeholder that does nothing until the screen sets its own listener.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Requires controlTypeString to be a key of buttonConfigs; otherwise get returns null and
     * reading controlType throws NullPointerException, as when the attribute was omitted or the
     * view was built in edit mode.
     */
    public CMControlType getControlType() {
        return buttonConfigs.get(controlTypeString).controlType;
    }

    public String getControlTypeString() {
        return controlTypeString;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Replaces only the icon; the caption and the control type chosen at construction are
     * unchanged.
     */
    public void setIcon(int iconId) {
        iconView.setImageResource(iconId);
    }

    public enum CMControlType {
        BLUETOOTH, SPEAKER, MIC, DIALPAD, HOLD, ADD,
        TRANSFER, PICKUP, HANGUP, REMIND,
        MESSAGE, RECEIVED, VOICEMAIL, MERGE, TRANSFER_CALL, VIDEO, RECORD, REJECT,
        SWAP, ABORT, CONFIRM, MORE
    }

    static class ButtonConfig {
        public Integer iconRes;
        /**
         * Boxed Integer so that a null caption can be stored; initView treats null as having no
         * label.
         */
        public Integer textRes;
        public CMControlType controlType;

        public ButtonConfig(Integer iconRes, Integer textRes, CMControlType controlType) {
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.controlType = controlType;
        }
    }
}
