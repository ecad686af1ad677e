/*
 * Picks the largest whole-pixel text size that lets an EditText's current text fit inside its
 * padded measured box. It searches between 12sp and the size the view had when this object was
 * built. The constructor captures that original size and builds a tester that lays the text out at
 * a candidate size. refit measures the box, clears the per-length cache if the box changed,
 * searches, and applies the result in pixels. refit has an effect only once the view has been
 * measured.
 */
package com.sydera.myids.ui.util;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.EditText;

public class AutoTextSizer {
    private final RectF availableRect = new RectF();
    private final SparseIntArray textSizeCache = new SparseIntArray();

    private boolean enableCache = true;
    private boolean initialized = false;

    private int maxLines;
    private int viewWidth;

    private float minTextSize;
    private float originalTextSize;
    private float spacingMult = 1.0f;
    private float spacingAdd = 0.0f;

    private EditText textView;

    private SizeTester sizeTester;

    private TextPaint textPaint;

    private static final int NO_MAX_LINES = -1;

    /**
     * A null view leaves initialized false, so every later refit returns without doing anything.
     */
    public AutoTextSizer(EditText textView) {
        if (textView == null) {
            return;
        }

        this.textView = textView;

        initialize();
    }

    private void autofit() {
        if (!initialized) {
            return;
        }
        final int maxSize = (int) originalTextSize;
        // width here holds the vertical space, the measured height less top and bottom compound
        // padding, and becomes the rect's bottom.
        final int width = textView.getMeasuredHeight() - textView.getCompoundPaddingBottom() - textView.getCompoundPaddingTop();
        final int minSize = (int) minTextSize;
        viewWidth = textView.getMeasuredWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        // A zero or negative width means the view has not been laid out yet, so the text size is
        // left as it is.
        if (viewWidth <= 0) {
            return;
        }
        if (availableRect.right != viewWidth || availableRect.bottom != width) {
            textSizeCache.clear();
        }
        availableRect.right = viewWidth;
        availableRect.bottom = width;
        final int optimalTextSize = findSize(minSize, maxSize, sizeTester, availableRect);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize);
    }

    /**
     * Sizes from start to end minus one are tried, so end itself never is. The tester here never
     * returns 0, so the loop runs until the range is empty and lastBest is returned. Example:
     * start 10, end 21, sizes up to 14 fit. Size 15 fails (tempEnd 14, lastBest 14), then 12 fits
     * (tempStart 13), then 13 fits, then 14 fits (lastBest 14, tempStart 15), and 14 is returned.
     */
    private int binarySearch(final int start, final int end, final SizeTester sizeTester, final RectF availableSpace) {
        int index;
        int tempStart = start;
        int tempEnd = end - 1;

        int lastBest = start;
        int sizeTesterResult;
        while (tempStart <= tempEnd) {
            index = (tempEnd + tempStart) >>> 1;
            sizeTesterResult = sizeTester.testSize(index, availableSpace);
            if (sizeTesterResult < 0) {
                lastBest = tempStart;
                tempStart = index + 1;
            } else if (sizeTesterResult > 0) {
                tempEnd = index - 1;
                lastBest = tempEnd;
            } else {
                return index;
            }
        }
        return lastBest;
    }

    private int findSize(int minSize, int maxSize, final SizeTester sizeTester, final RectF availableSpace) {

        if (!enableCache) {
            return binarySearch(minSize, maxSize, sizeTester, availableSpace);
        }

        String text = textView.getText().toString();
        // The cache is keyed only by text length, so strings of equal length share a size. Entries
        // are cleared when the available size changes. A stored 0 counts as a miss.
        int key = text == null ? 0 : text.length();
        int size = textSizeCache.get(key);
        if (size != 0) {
            return size;
        }
        size = binarySearch(minSize, maxSize, sizeTester, availableSpace);
        textSizeCache.put(key, size);

        return size;
    }

    private void initialize() {
        // The lower bound is 12 scaled pixels converted to pixels for this display.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, textView.getResources().getDisplayMetrics());

        originalTextSize = textView.getTextSize();

        if (textPaint == null) {
            // Candidate sizes are set on a copy of the view's paint, so testing never changes the
            // paint the view draws with.
            textPaint = new TextPaint(textView.getPaint());
        }

        if (maxLines == 0) {
            maxLines = NO_MAX_LINES;
        }

        sizeTester = new SizeTester() {
            final RectF bounds = new RectF();

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public int testSize(int textSize, RectF availableSpace) {
                textPaint.setTextSize(textSize);
                String text = textView.getText().toString();
                // Only a view max line count of exactly 1 takes the single-line path, which
                // measures one unwrapped line; any other count wraps the text with a StaticLayout.
                boolean singleline = textView.getMaxLines() == 1;
                if (singleline) {
                    bounds.bottom = textPaint.getFontSpacing();
                    bounds.right = textPaint.measureText(text);
                } else {
                    // Wrapping uses viewWidth as set by autofit, so autofit must run before any
                    // test.
                    StaticLayout layout = new StaticLayout(text, textPaint, viewWidth, Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, true);
                    // More lines than the view allows counts as not fitting, whatever the height.
                    if (textView.getMaxLines() != -1 && layout.getLineCount() > textView.getMaxLines()) {
                        return 1;
                    }
                    bounds.bottom = layout.getHeight();
                    int maxWidth = -1;
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (maxWidth < layout.getLineWidth(i)) {
                            maxWidth = (int) layout.getLineWidth(i);
                        }
                    }
                    bounds.right = maxWidth;
                }

                // The bounds are moved to the origin because the available rect keeps left and top
                // at 0.
                bounds.offsetTo(0, 0);
                if (availableSpace.contains(bounds)) {
                    return -1;
                }
                return 1;
            }
        };

        initialized = true;
    }

    public void refit() {
        autofit();
    }

    private interface SizeTester {
        public int testSize(final int suggestedSize, final RectF availableSpace);
    }
}
