/*
 * Shows one call-forwarding schedule as a row with its name, an on/off switch set from whether the
 * schedule is active, a label and a colour block. Only the two constructors that take a Schedule
 * inflate the layout and fill it. The others build an empty view, and initViews must not run
 * without a schedule because it reads the schedule at once. The public fields copy the colour and
 * the schedule's time and day values for callers to read.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.util.E164NumberUtils;

import app.contact.Schedule;

public class ScheduleForwardingView extends LinearLayout {

    private TextView nameView;
    private Switch forwardingSwitch;
    private TextView labelView;
    private ImageView colorBlock;
    private Schedule schedule;

    public int color;
    public int startTime;
    public int endTime;
    public int repeatDays;
    public int mode;

    public ScheduleForwardingView(Context context) {
        super(context);
    }

    public ScheduleForwardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleForwardingView(Context context, Schedule schedule) {
        super(context);
        this.schedule = schedule;
        // Without an explicit colour, the block uses the schedule_color_1 resource.
        initViews(context, context.getResources().getColor(R.color.schedule_color_1));
    }

    public ScheduleForwardingView(Context context, Schedule schedule, int color) {
        super(context);
        this.schedule = schedule;
        initViews(context, color);
    }

    private void initViews(Context context, int color) {
        inflate(getContext(), R.layout.schedule_forwarding_item, this);
        nameView = findViewById(R.id.schedule_name);
        nameView.setText(schedule.getName());
        forwardingSwitch = findViewById(R.id.schedule_forwarding_switch);
        forwardingSwitch.setChecked(schedule.isActive());
        labelView = findViewById(R.id.schedule_forward_label);

        // Voicemail takes priority over a number; if neither applies, the label keeps the layout's
        // own text.
        if (schedule.isSendToVoicemail()) {
            labelView.setText(context.getResources().getString(R.string.send_calls_to_voicemail));
        } else if (!TextUtils.isEmpty(schedule.getNumber())) {
            // The number is normalised and appended directly after the localised prefix, with no
            // separator added here.
            labelView.setText(context.getResources().getString(R.string.forward_calls_to) + E164NumberUtils.normalizeNumber(schedule.getNumber()));
        }

        colorBlock = findViewById(R.id.schedule_color_block);
        colorBlock.setBackgroundColor(color);
        this.color = color;
        this.startTime = schedule.getStart();
        this.endTime = schedule.getEnd();
        this.repeatDays = schedule.getDuration();
        this.mode = schedule.getDays();
    }

    /**
     * Only replaces the stored schedule; the views and public fields keep the values set at
     * construction.
     */
    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

}
