/*
 * Builds a round avatar bitmap. A circle drawable is turned into a bitmap, an oval in a given or
 * random colour is painted over it, and a white label is drawn at its centre. Only the two letter
 * constructors render: they call createBitmap once, and getDrawable then returns the result. The
 * profile-and-status constructor renders nothing, so getDrawable returns null for such instances.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import app.contact.ItemStatus;
import app.log.SecureLog;

import com.sydera.multilineforintune.R;

/**
 * Used to display contact profile icon. It displays a letter and colored
 * circular background.
 *
 */
public class CallerLetterIcon extends PlanIcon {
    private static final String TAG = "CallerIcon";
    private final int defaultWidth = 200;
    private final int defaultHeight = 200;
    private final int defaultTextSize = 90;
    private String text;
    /**
     * Zero means no colour was given; createBitmap then picks one from colorScheme.
     */
    private final int color;
    private BitmapDrawable drawable;
    private int height = defaultWidth;
    private int width = defaultHeight;
    private int textSize = defaultTextSize;
    private AvatarStyle colorScheme = AvatarStyle.DEFAULT;

    public CallerLetterIcon(Context context, PlanProfile profile, ItemStatus status) {
        super(context, profile, status);
        color = 0;
    }

    /**
     * Creates icon with given letter.
     *
     * @param context Context
     * @param letter  letter to be displayed.
     */
    public CallerLetterIcon(Context context, String letter) {
        super(context, PlanProfile.LETTER, ItemStatus.NA);
        text = letter;
        color = 0;
        createBitmap();
    }

    /**
     * Creates icon with given letter and color.
     *
     * @param context Context
     * @param letter  letter to be displayed.
     * @param color   color to be filled in icon background.
     */
    public CallerLetterIcon(Context context, String letter, int color) {
        super(context, PlanProfile.LETTER, ItemStatus.NA);
        this.color = color;
        text = letter;
        createBitmap();
    }

    /**
     * Needs the context from the superclass constructor and text set before the call; without a
     * context it logs and leaves drawable null.
     */
    private void createBitmap() {
        if (context == null) {
            SecureLog.error(TAG, "createBitmap() called without valid Context.");
            return;
        }
        // width and height are only a fallback size, used when the circle drawable reports no
        // intrinsic size.
        Bitmap emptyBitmap = PlanIconUtil.drawableToBitmap(context.getDrawable(R.drawable.icon_circle),
                width, height);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(emptyBitmap);

        Rect textBounds = new Rect();

        // A colour of 0 (fully transparent) cannot be requested; it falls through to a random
        // scheme colour.
        if (color != 0) {
            paint.setColor(color);
        } else {
            paint.setColor(colorScheme.getRandomColor());
        }

        Rect e = new Rect(0, 0, emptyBitmap.getWidth(), emptyBitmap.getHeight());
        canvas.drawOval(new RectF(e), paint);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // Null or empty text leaves just the coloured circle.
        if (text != null && text.length() > 0) {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // x is the centre because of Align.CENTER. y is the baseline, pushed down by half the
            // glyph height so the glyph sits centred: a canvas 200 high with bounds 64 high gives
            // baseline 132, so the glyph spans about 68 to 132.
            canvas.drawText(text,
                    canvas.getWidth()/2f,
                    (canvas.getHeight()/2f) + (textBounds.height()/2f),
                    paint);
        }

        drawable = new BitmapDrawable(context.getResources(), emptyBitmap);
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }
}
