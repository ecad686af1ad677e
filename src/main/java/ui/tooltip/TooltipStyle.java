/*
 * Holds a tooltip's appearance settings: the text or string resource, text size and typeface, line
 * limit, background color, corner radius and padding. Builder starts from defaults, and its
 * setters change them in place and return the builder for chaining. build() copies the current
 * values into a new TooltipStyle, so one builder can produce several styles.
 */
package ui.tooltip;

import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public class TooltipStyle {
    private final int backgroundColor;
    /**
     * Values above 0 round the background corners; 0 or less gives a square flat fill.
     */
    private final float cornerRadius;
    private final int maxLines;
    /**
     * Used only when text is null or empty.
     */
    @StringRes
    private final int textResId;
    @Nullable
    private final CharSequence text;
    private final int textColor;
    /**
     * Read as raw pixels by Tooltip.
     */
    private final float textSize;
    private final Typeface typeface;
    private final int typefaceStyle;
    /**
     * Padding in pixels, applied inside the text bubble.
     */
    private final int paddingLeft;
    private final int paddingRight;
    private final int paddingTop;
    private final int paddingBottom;

    private TooltipStyle(@StringRes int textResId, @Nullable CharSequence text, int textColor, float textSize,
                         Typeface typeface, int typefaceStyle, int maxLines, int backgroundColor,
                         int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, float cornerRadius) {
        this.textResId = textResId;
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.typeface = typeface;
        this.typefaceStyle = typefaceStyle;
        this.maxLines = maxLines;
        this.backgroundColor = backgroundColor;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.cornerRadius = cornerRadius;
    }

    /**
     * The same color also tints the arrow.
     */
    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getMaxLines() {
        return maxLines;
    }


    public int getPaddingRight() {
        return paddingRight;
    }


    @Nullable
    public CharSequence getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    @StringRes
    public int getTextResId() {
        return textResId;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    /**
     * Never null, since the default is Typeface.DEFAULT and the builder's setter ignores null.
     */
    @NonNull
    public Typeface getTypeface() {
        return typeface;
    }

    public int getTypefaceStyle() {
        return typefaceStyle;
    }


    public static class Builder {
        @StringRes
        private int textResId = 0;
        private CharSequence text;
        private int textColor = 0;
        /**
         * 13 px, because Tooltip applies the size in pixel units.
         */
        private float textSize = 13f;
        private Typeface typeface = Typeface.DEFAULT;
        private int typefaceStyle = Typeface.NORMAL;
        /**
         * Zero or less means no line limit. A positive value limits the text to at most that many
         * lines and ends it with an ellipsis.
         */
        private int maxLines = 0;
        private int backgroundColor = Color.WHITE;
        private int paddingLeft = 0;
        private int paddingRight = 0;
        private int paddingTop = 0;
        private int paddingBottom = 0;
        private float cornerRadius = 0f;

        public TooltipStyle build() {
            return new TooltipStyle(textResId, text, textColor, textSize, typeface, typefaceStyle, maxLines,
                    backgroundColor, paddingLeft, paddingRight, paddingTop, paddingBottom, cornerRadius);
        }

        public Builder setBackgroundColor(@ColorInt int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setCornerRadius(float val) {
            this.cornerRadius = val;
            return this;
        }


        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        /**
         * The arguments run left, right, top, bottom, unlike View.setPadding, which takes left,
         * top, right, bottom.
         */
        public Builder setPadding(int left, int right, int top, int bottom) {
            this.paddingLeft = left;
            this.paddingRight = right;
            this.paddingTop = top;
            this.paddingBottom = bottom;
            return this;
        }


        /**
         * Fallback text resource; leave it at 0 only when setText supplies non-empty text.
         */
        public Builder setTextResId(@StringRes int textResId) {
            this.textResId = textResId;
            return this;
        }


        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }


        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }


        /**
         * Null is ignored, so the previous typeface stays.
         */
        public Builder setTypeface(Typeface typeface) {
            if (typeface != null) {
                this.typeface = typeface;
            }
            return this;
        }


        /**
         * A style flag such as Typeface.BOLD, applied together with the typeface.
         */
        public Builder setTypefaceStyle(int typefaceStyle) {
            this.typefaceStyle = typefaceStyle;
            return this;
        }
    }
}
