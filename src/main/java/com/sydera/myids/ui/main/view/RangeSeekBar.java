/*
 * Keeps the two thumb positions as fractions in [0, 1] of the absolute range: setters turn values
 * into fractions with normalize, and getters turn them back with denormalize, in the number type
 * of the absolute minimum. A touch goes through three steps: the down event picks a thumb, each
 * move drags it through trackTouch, and the up or cancel event releases it and tells the listener.
 * The protected geometry methods (bar ends, centre line, fraction to pixel) let a subclass move
 * the bar and draw around it.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a sub-range [selected min, selected max] of the range set by
 * setRangeValues. A touch drags the thumb nearest to it; the listener hears the new values when
 * the thumb is released.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Called once per drag, when the thumb is let go, not during the drag.
     */
    public interface OnRangeSeekBarChangeListener<V> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, V minValue, V maxValue);
    }

    /**
     * pressedThumb is THUMB_NONE between gestures, so a move event alone changes nothing.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float thumbRadius;

    private T absoluteMinValue;
    private T absoluteMaxValue;
    // Positions of the thumbs in [0, 1] of the range.
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private int pressedThumb = THUMB_NONE;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The radius is 12 density-independent pixels, so on a screen of density 2 it is 24 px.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
        // Until setRangeValues is called the bar selects from 0 to 100.
        absoluteMinValue = (T) Integer.valueOf(0);
        absoluteMaxValue = (T) Integer.valueOf(100);
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        // Both thumbs go back to the ends, because the old fractions would point to other values
        // in the new range.
        normalizedMinValue = 0d;
        normalizedMaxValue = 1d;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        // The min thumb can never pass the max thumb. For example, with range 0..100 and max at
        // 0.5, setSelectedMinValue(80) normalizes to 0.8 and is clamped to 0.5.
        normalizedMinValue = Math.max(0d, Math.min(normalize(value), normalizedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // This is the mirror of the min setter: the max thumb stays at or above the min thumb and
        // at or below 1.
        normalizedMaxValue = Math.min(1d, Math.max(normalize(value), normalizedMinValue));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    protected T getSelectedMinValue() {
        return denormalize(normalizedMinValue);
    }

    protected T getSelectedMaxValue() {
        return denormalize(normalizedMaxValue);
    }

    private double normalize(T value) {
        double min = absoluteMinValue.doubleValue();
        double span = absoluteMaxValue.doubleValue() - min;
        // An empty span (min equals max) maps every value to 0 rather than dividing by zero. For
        // example, with range 10..30, the value 15 gives 5 / 20 = 0.25.
        return span == 0d ? 0d : (value.doubleValue() - min) / span;
    }

    @SuppressWarnings("unchecked")
    private T denormalize(double normalized) {
        double min = absoluteMinValue.doubleValue();
        double v = min + normalized * (absoluteMaxValue.doubleValue() - min);
        // Integer and Long results are rounded, so for example range 0..96 at 0.5 gives 48. Any
        // Number type other than the three checked comes back as a Double.
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) v);
        }
        return (T) Double.valueOf(v);
    }

    /** Left end of the bar in pixels. */
    protected float barLeft() {
        // The bar is inset by the thumb radius on each side, so a thumb at either end is drawn
        // whole.
        return getPaddingLeft() + thumbRadius;
    }

    /** Right end of the bar in pixels. */
    protected float barRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    protected float normalizedToScreen(double normalized) {
        return (float) (barLeft() + normalized * (barRight() - barLeft()));
    }

    private double screenToNormalized(float x) {
        float width = barRight() - barLeft();
        // Before layout the width can be zero or negative, and then every touch maps to 0.
        if (width <= 0) {
            return 0d;
        }
        // A drag past either end pins the thumb there. For example, with the bar from 20 to 220
        // px, x = 120 gives 0.5.
        return Math.max(0d, Math.min(1d, (x - barLeft()) / width));
    }

    protected float barCenterY() {
        return getHeight() / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is four thumb radii plus padding, cut down to the parent's limit unless that
        // limit is unspecified.
        int height = (int) (thumbRadius * 4) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = barCenterY();
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        // The grey track spans the whole bar, and the coloured segment spans only the selected
        // range.
        canvas.drawLine(barLeft(), y, barRight(), y, paint);
        paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        canvas.drawLine(minX, y, maxX, y, paint);

        // Both thumbs use the coloured paint, and the pressed thumb is drawn 1.2 times larger.
        canvas.drawCircle(minX, y, pressedThumb == THUMB_MIN ? thumbRadius * 1.2f : thumbRadius, paint);
        canvas.drawCircle(maxX, y, pressedThumb == THUMB_MAX ? thumbRadius * 1.2f : thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float minX = normalizedToScreen(normalizedMinValue);
                float maxX = normalizedToScreen(normalizedMaxValue);
                // With both thumbs on one spot, a touch right of it takes the max thumb.
                pressedThumb = Math.abs(event.getX() - minX) < Math.abs(event.getX() - maxX)
                        || (minX == maxX && event.getX() < minX) ? THUMB_MIN : THUMB_MAX;
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over a horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The chosen thumb jumps to the touch point at once, not only when the finger
                // moves.
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != THUMB_NONE) {
                    trackTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != THUMB_NONE) {
                    // The release point is applied before the listener reads the values.
                    trackTouch(event.getX());
                    pressedThumb = THUMB_NONE;
                    invalidate();
                    if (listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                return true;
            default:
                // Other actions are not consumed, so they pass to the parent.
                return false;
        }
    }

    private void trackTouch(float x) {
        double value = screenToNormalized(x);
        if (pressedThumb == THUMB_MIN) {
            // The thumbs cannot cross: a min thumb dragged past the max thumb stops on it.
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else if (pressedThumb == THUMB_MAX) {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        invalidate();
    }
}
