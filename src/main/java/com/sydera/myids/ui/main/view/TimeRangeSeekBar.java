package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * A RangeSeekBar over the time of a day. Each value is a step of timeIncrement minutes, so with
 * a 15 minute increment the range 0..96 covers 00:00 to 24:00. The min label (a day name) is
 * drawn above the left end of the bar and the selected times above the right end.
 */
public class TimeRangeSeekBar extends RangeSeekBar<Integer> {
    private int timeIncrement = 15;
    private String minLabel = "";

    public TimeRangeSeekBar(Context context) {
        super(context);
    }

    public TimeRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTimeIncrement(int minutes) {
        this.timeIncrement = minutes;
        invalidate();
    }

    public void setMinLabel(String label) {
        this.minLabel = label == null ? "" : label;
        invalidate();
    }

    private String timeText(int value) {
        int minutes = value * timeIncrement;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Room for the text line above the bar.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + (int) (thumbRadius * 2));
    }

    @Override
    protected float barCenterY() {
        return (getHeight() + thumbRadius * 2) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(thumbRadius * 1.3f);
        float textY = barCenterY() - thumbRadius * 1.6f;

        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(minLabel, barLeft(), textY, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(timeText(getSelectedMinValue()) + " - " + timeText(getSelectedMaxValue()),
                barRight(), textY, textPaint);
    }
}
