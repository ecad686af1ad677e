/*
 * One day row of a schedule timeline: a localised day name next to a graph view split into 24
 * blocks. Every constructor inflates the layout and runs init, which reads the day field, so the
 * Weekday constructor assigns the day before calling init. Callers mark ranges with markBlocks or
 * wipe them with clearBlocks, both of which pass through to the graph, and call redraw to
 * invalidate it.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;

import app.contact.ScheduleProcessor;
import app.contact.Weekday;

public class ScheduleTimeView extends LinearLayout {
    private TextView dayText;
    private ScheduleTimeViewBlock timeGraph;
    private ScheduleProcessor schedule;
    /**
     * Defaults to Monday for the constructors that take no weekday.
     */
    private Weekday day = Weekday.MONDAY;
    private static final int BLOCK_COUNT = 24;

    public ScheduleTimeView(Context context) {
        super(context);
        init(context);
    }

    public ScheduleTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScheduleTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ScheduleTimeView(Context context, Weekday weekday) {
        super(context);
        this.day = weekday;
        init(context);
    }

    private void resetBlocks() {
        timeGraph.clearBlocks();
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.view_schedule_time, this);

        dayText = findViewById(R.id.time_text_day);

        dayText.setText(getDayText());

        timeGraph = findViewById(R.id.time_graph_image);

        timeGraph.setBlockCount(BLOCK_COUNT);
    }

    private String getDayText() {
        // Monday is the starting value, so the MONDAY case, which has no branch, and any unlisted
        // value both resolve to the Monday string; FRIDAY, for example, replaces it with
        // new_schedule_friday.
        int resId = com.sydera.emmsdk.R.string.new_schedule_monday;

        switch (day) {

            case TUESDAY:
                resId = com.sydera.emmsdk.R.string.new_schedule_tuesday;
                break;
            case WEDNESDAY:
                resId = com.sydera.emmsdk.R.string.new_schedule_wednesday;
                break;
            case THURSDAY:
                resId = com.sydera.emmsdk.R.string.new_schedule_thursday;
                break;
            case FRIDAY:
                resId = com.sydera.emmsdk.R.string.new_schedule_friday;
                break;
            case SATURDAY:
                resId = com.sydera.emmsdk.R.string.new_schedule_saturday;
                break;
            case SUNDAY:
                resId = com.sydera.emmsdk.R.string.new_schedule_sunday;
                break;
        }

        return getContext().getResources().getString(resId);
    }

    public void clearBlocks() {
        timeGraph.clearBlocks();
    }

    public void redraw() {
        // invalidate only schedules a redraw of the graph, which happens on the next drawing pass.
        timeGraph.invalidate();
    }

    public void markBlocks(int from, int to) {
        timeGraph.markBlocks(from, to);
    }

    public void setSchedule(ScheduleProcessor schedule) {
        this.schedule = schedule;
    }
}
