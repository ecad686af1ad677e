package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The time graph of a ScheduleTimeView: a row of equal blocks (one an hour with 24 blocks), the
 * marked ones filled. markBlocks(from, to) marks the blocks from "from" up to, not including,
 * "to"; the row is drawn again on invalidate.
 */
public class ScheduleTimeViewBlock extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean[] marked = new boolean[0];

    public ScheduleTimeViewBlock(Context context) {
        super(context);
    }

    public ScheduleTimeViewBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleTimeViewBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBlockCount(int count) {
        marked = new boolean[count];
    }

    public void clearBlocks() {
        for (int i = 0; i < marked.length; i++) {
            marked[i] = false;
        }
    }

    public void markBlocks(int from, int to) {
        for (int i = Math.max(0, from); i < to && i < marked.length; i++) {
            marked[i] = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (marked.length == 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float blockWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) marked.length;

        for (int i = 0; i < marked.length; i++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(marked[i] ? Color.rgb(0x33, 0xb5, 0xe5) : Color.LTGRAY);
            float x = left + i * blockWidth;
            // A one pixel gap keeps the blocks apart.
            canvas.drawRect(x, top, x + blockWidth - 1, bottom, paint);
        }
    }
}
