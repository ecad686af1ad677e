/*
 * A Switch that bakes its on and off labels into bitmaps. During construction it reads the thumb
 * and track drawable resources from the XML attributes, draws the off and on text onto copies of
 * them, and installs the off thumb together with a track that shows both labels. setChecked then
 * swaps between the two prebuilt thumbs so the thumb shows the label for the new state. Text is
 * drawn in bold at size 160 in bitmap pixels.
 */
package com.sydera.myids.ui.main.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import com.sydera.multilineforintune.R;

public class TextSwitch extends Switch {
    private BitmapDrawable onDrawable;
    private BitmapDrawable offDrawable;
    private int idResId;
    private int thumbResId;
    private int trackResId;

    public TextSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    // Draws the middle part of the text that fits the width, centred in the given boundaries.
    private void drawCenteredText(Paint textPaint, String text, Canvas canvas, Rect boundaries) {
        int maxWidth = boundaries.width();
        Rect realBoundaries = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), realBoundaries);

        int count = textPaint.breakText(text, true, maxWidth, null);
        // breakText counts how many characters fit the width, and the characters left over are
        // trimmed evenly from both ends; with 10 characters of which 6 fit, start is 2 and
        // characters 2 to 7 are drawn.
        int start = (text.length() - count) / 2;
        // With CENTER alignment, x is the middle of the boundaries; the baseline sits half the
        // text height below the centre line so the glyphs appear vertically centred.
        canvas.drawText(text, start, start + count, boundaries.exactCenterX(), boundaries.exactCenterY() + (realBoundaries.height() / 2f), textPaint);
    }

    private void init(Context context, AttributeSet attrs) {
        // A missing attribute yields -1 as its resource id.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.id, android.R.attr.thumb, android.R.attr.track});

        try {
            this.idResId = a.getResourceId(0, -1);
            this.thumbResId = a.getResourceId(1, -1);
            this.trackResId = a.getResourceId(2, -1);
        } finally {
            if (null != a) {
                a.recycle();
            }
        }

        // Both thumbs are built once here from the same thumb image, so later checks only swap
        // drawables.
        offDrawable = createThumbDrawable(thumbResId, getTextOff().toString());
        onDrawable = createThumbDrawable(thumbResId, getTextOn().toString());

        this.setThumbDrawable(offDrawable);
        this.setTrackDrawable(createTrackDrawable(trackResId, getTextOff().toString(), getTextOn().toString()));
    }

    public BitmapDrawable createThumbDrawable(int thumbResId, String text) {
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), thumbResId);
        // The decoded bitmap is copied as a mutable ARGB_8888 bitmap because a Canvas can only
        // draw into a mutable one.
        Bitmap bitmap = thumb.copy(Bitmap.Config.ARGB_8888, true);
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getContext().getColor(R.color.colorThumbText));
        textPaint.setTextSize(160);
        textPaint.setFakeBoldText(true);
        Canvas myCanvas = new Canvas(bitmap);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect rec = new Rect();

        rec.set(0, 0, myCanvas.getWidth(), myCanvas.getHeight());
        drawCenteredText(textPaint, text, myCanvas, rec);

        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    public BitmapDrawable createTrackDrawable(int trackResId, String textOff, String textOn) {
        Bitmap track = BitmapFactory.decodeResource(getResources(), trackResId);
        Bitmap bitmap = track.copy(Bitmap.Config.ARGB_8888, true);
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getContext().getColor(R.color.colorTrackText));
        textPaint.setTextSize(160);
        textPaint.setFakeBoldText(true);
        Canvas canvas = new Canvas(bitmap);
        // The track is split into two halves, with the off text on the left and the on text on the
        // right; a track 200 pixels wide gives 0 to 100 and 101 to 200.
        final int half = canvas.getWidth() / 2;

        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect boundaries = new Rect();
        boundaries.set(0, 0, half, canvas.getHeight());
        drawCenteredText(textPaint, textOff, canvas, boundaries);

        boundaries.set(half + 1, 0, canvas.getWidth(), canvas.getHeight());
        drawCenteredText(textPaint, textOn, canvas, boundaries);

        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        this.setThumbDrawable(checked ? onDrawable : offDrawable);
    }
}
