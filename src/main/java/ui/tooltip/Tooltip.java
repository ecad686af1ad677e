/*
 * Shows a text tooltip with a pointer arrow beside an anchor view, inside a full-screen dimmed
 * popup window, and animates it in and out. TooltipBuilder turns the requested side into TOP,
 * BOTTOM, LEFT or RIGHT and needs an anchor and a TooltipStyle. The constructor then lays out the
 * text and arrow in a LinearLayout, with the child order set by the side. show() opens the popup
 * and registers a one-time pre-draw listener. onPreDraw measures the anchor and the laid-out
 * children, places the bubble through the container's padding, and records the pivot used by both
 * the grow-in and the shrink-out animations; a click outside the text notifies the listener and
 * calls hide().
 */
package ui.tooltip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.microsoft.intune.mam.client.widget.MAMPopupWindow;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.sydera.multilineforintune.R;

public class Tooltip implements ViewTreeObserver.OnPreDrawListener, View.OnClickListener {
    /**
     * START and END carry a relative-direction flag as well as the horizontal bits, so build()
     * maps them to plain LEFT or RIGHT before checking the side.
     */
    private static final int GRAVITY_END = Gravity.END;
    /**
     * Length of both the appear and the disappear animation, in milliseconds.
     */
    private static final long DURATION_MS = 300;
    private static final int GRAVITY_START = Gravity.START;
    private final View anchorView;
    private final int gravity;
    /**
     * Fills the whole popup: its padding, not its position, moves the text and arrow to the
     * computed spot, and clicks on it dismiss the tooltip.
     */
    private final LinearLayout container;
    private final TextView textView;
    private final ImageView arrowView;
    private final PopupWindow popupWindow;
    /**
     * Point the tooltip grows from and shrinks toward; it stays 0 until onPreDraw runs, so a
     * hide() before that shrinks toward the top-left corner.
     */
    private float pivotX;
    private float pivotY;
    @Nullable
    private TooltipListener listener;

    /**
     * Expects a gravity that the builder has already reduced to one of the four sides, and a
     * non-null style whose sizes are in pixels.
     */
    private Tooltip(Context context, View anchorView, int gravity, TooltipStyle style) {
        this.anchorView = anchorView;
        this.gravity = gravity;
        this.container = new LinearLayout(context);
        this.container.setOnClickListener(this);

        textView = new MAMTextView(context);
        textView.setPadding(style.getPaddingLeft(),
                style.getPaddingTop(),
                style.getPaddingRight(),
                style.getPaddingBottom());
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(context.getColor(R.color.black));
        // The size is applied as raw pixels, so a style size of 13 gives 13 px at any screen
        // density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getTextSize());
        textView.setTypeface(style.getTypeface(), style.getTypefaceStyle());
        int maxLines = style.getMaxLines();
        if (maxLines > 0) {
            textView.setMaxLines(maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        CharSequence text = style.getText();

        // Null or empty style text falls back to the string resource; if neither is set,
        // getString(0) throws Resources.NotFoundException.
        textView.setText(TextUtils.isEmpty(text) ? context.getString(style.getTextResId()) : text);
        int color = style.getBackgroundColor();
        float radius = (float) style.getCornerRadius();
        // A positive radius needs a shape drawable to round the corners; otherwise a flat color
        // fill is used.
        if (radius > 0) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            shape.setCornerRadius(radius);
            textView.setBackgroundDrawable(shape);
        } else {
            textView.setBackgroundColor(color);
        }

        arrowView = new ImageView(context);
        // MULTIPLY tints the arrow drawable with the bubble's background color so the two look
        // joined.
        arrowView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        // Puts the arrow on the side facing the anchor: TOP has text above arrow, BOTTOM has the
        // up-arrow above text, LEFT has the arrow right of the text, and RIGHT has it left of the
        // text. build() rejects every other gravity, so no default case is needed.
        switch (gravity) {
            case Gravity.TOP:
                this.container.setOrientation(LinearLayout.VERTICAL);
                this.container.addView(this.textView,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.container.addView(this.arrowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case Gravity.BOTTOM:
                this.container.setOrientation(LinearLayout.VERTICAL);
                this.arrowView.setImageResource(R.drawable.ic_arrow_up);
                this.container.addView(this.arrowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.container.addView(this.textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case Gravity.LEFT:
                this.container.setOrientation(LinearLayout.HORIZONTAL);
                this.container.addView(this.textView,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.container.addView(this.arrowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case Gravity.RIGHT:
                this.container.setOrientation(LinearLayout.HORIZONTAL);
                this.container.addView(this.arrowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.container.addView(this.textView,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }

        // The window covers the whole screen, and its background of black at alpha 178 of 255 dims
        // everything behind the tooltip.
        this.popupWindow = new MAMPopupWindow(this.container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(178, 0, 0, 0)));
        this.popupWindow.setFocusable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consumes clicks on the text so they do not dismiss the tooltip
            }
        });
    }

    /**
     * Dismisses the popup only when the shrink-and-fade ends, so the window stays open for
     * DURATION_MS after the call.
     */
    @UiThread
    public void hide() {

        if (Build.VERSION.SDK_INT >= 12) {
            this.container.setPivotX(this.pivotX);
            this.container.setPivotY(this.pivotY);

            // This end listener stays on the view's animator, which is why the show animation
            // clears it with setListener(null).
            this.container.animate().setDuration(DURATION_MS).alpha(0f).scaleX(0f).scaleY(0f).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    Tooltip.this.popupWindow.dismiss();
                }
            });

        } else {
            // true makes fade and scale share one interpolator, so they stay in step.
            AnimationSet set = new AnimationSet(true);
            set.setDuration(DURATION_MS);
            set.addAnimation(new AlphaAnimation(1f, 0f));
            set.addAnimation(new ScaleAnimation(1f, 0f, 1f, 0f, this.pivotX, this.pivotY));
            set.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    Tooltip.this.popupWindow.dismiss();
                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationStart(Animation animation) {

                }
            });
            this.container.startAnimation(set);
        }

    }

    /**
     * Replaces any earlier listener; null makes a click only hide the tooltip.
     */
    public void setListener(TooltipListener listener) {
        this.listener = listener;
    }

    /**
     * Real placement waits for the first pre-draw pass, when the text and arrow have measured
     * sizes; the listener registered here removes itself on that pass.
     */
    @UiThread
    public void show() {

        this.popupWindow.showAsDropDown(this.anchorView);
        this.container.getViewTreeObserver().addOnPreDrawListener(this);

    }

    /**
     * Posts to the main looper, so it may be called from any thread; the tooltip appears no sooner
     * than delayMs.
     */
    public void showDelayed(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                Tooltip.this.show();
            }
        }, delayMs);
    }

    /**
     * Receives clicks anywhere on the container, including the dimmed area; the text view consumes
     * its own clicks. The listener runs before the hide animation starts.
     */
    public void onClick(View v) {
        if (this.listener != null) {
            this.listener.onTooltipClick(this);
        }

        this.hide();
    }

    /**
     * Runs once per show. Returning false cancels drawing of the current frame, which still lacks
     * the new padding. A context that is not an Activity skips both placement and animation.
     */
    public boolean onPreDraw() {
        this.container.getViewTreeObserver().removeOnPreDrawListener(this);
        Context context = this.container.getContext();
        if (!(context instanceof Activity)) {
            return false;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            Rect visibleFrame = new Rect();
            this.anchorView.getWindowVisibleDisplayFrame(visibleFrame);
            // Subtracting the visible frame's top turns the window position into an offset from
            // the top of the visible display area.
            int activityTop = visibleFrame.top;
            int atLoc[] = new int[2];
            this.anchorView.getLocationInWindow(atLoc);
            int anchorTop = atLoc[1] - activityTop;
            int anchorLeft = atLoc[0];
            int anchorWidth = this.anchorView.getWidth();
            int anchorHeight = this.anchorView.getHeight();

            // These sizes exist only after the layout pass that has just finished.
            int textWidth = this.textView.getWidth();
            int textHeight = this.textView.getHeight();
            int arrowWidth = this.arrowView.getWidth();
            int arrowHeight = this.arrowView.getHeight();

            int containerX;
            int containerY;
            // LEFT and RIGHT place text and arrow side by side, so their widths add and the taller
            // child sets the height.
            if (this.gravity != Gravity.TOP && this.gravity != Gravity.BOTTOM) {
                int width = textWidth + arrowWidth;
                int height = Math.max(textHeight, arrowHeight);
                int paddingRight;
                if (this.gravity == Gravity.LEFT) {
                    // Example on a 1080 px screen: anchor at x 500, text 300 and arrow 20 wide
                    // give containerX 180 and right padding 580. The max text width is then 1080 -
                    // 580 - 180 - 20 = 300, which equals anchorLeft - containerX - arrowWidth, so
                    // when the left edge clamps the bubble, the text narrows to fit left of the
                    // anchor.
                    containerX = Math.max(0, anchorLeft - width);
                    paddingRight = screenWidth - anchorLeft;
                    int maxWidth = screenWidth - paddingRight - containerX - arrowWidth;
                    this.textView.setMaxWidth(maxWidth);
                } else {
                    containerX = anchorLeft + anchorWidth;
                    paddingRight = 0;
                }

                // Centers the bubble on the anchor's middle, then moves it up if it would pass the
                // bottom edge and clamps it at 0. Example: anchor top 100 and height 40 with
                // bubble height 200 give containerY 120 - 100 = 20.
                int anchorCenterY = anchorTop + anchorHeight / 2;
                containerY = anchorCenterY - height / 2;
                containerY = Math.max(0, containerY + height > screenHeight ? screenHeight - height : containerY);

                this.container.setPadding(containerX, containerY, paddingRight, 0);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.arrowView.getLayoutParams();
                // The margin is measured inside the padding, so subtracting containerY centers the
                // arrow on the anchor; with the example above and a 16 px arrow this gives 120 -
                // 20 - 8 = 92.
                layoutParams.topMargin = anchorCenterY - containerY - arrowHeight / 2;
                this.arrowView.setLayoutParams(layoutParams);
                // The pivot sits on the edge where the bubble meets the anchor.
                this.pivotX = this.gravity == Gravity.LEFT ? (float) anchorLeft : (float) containerX;
                this.pivotY = (float) anchorCenterY;
            } else {
                // TOP and BOTTOM stack text and arrow, so their heights add and the wider child
                // sets the width.
                int width = Math.max(textWidth, arrowWidth);
                int height = textHeight + arrowHeight;
                if (this.gravity == Gravity.TOP) {
                    containerY = anchorTop - height;
                } else {
                    // The bubble starts above the anchor's bottom by the dimen_fifteen_dp amount,
                    // so the arrow overlaps the anchor.
                    containerY = anchorTop + anchorHeight - context.getResources().getDimensionPixelSize(R.dimen.dimen_fifteen_dp);
                }

                // Centers on the anchor, clamps to the screen, then shifts right by the
                // dimen_twenty_four_dp amount, which is also the right padding. Example: an anchor
                // at x 400 and 100 wide with a 300 wide bubble gives 450 - 150 = 300 plus that
                // offset.
                int anchorCenterX = anchorLeft + anchorWidth / 2;
                containerX = anchorCenterX - width / 2;
                containerX = Math.max(0, containerX + width > screenWidth ? screenWidth - width : containerX)
                        + context.getResources().getDimensionPixelSize(R.dimen.dimen_twenty_four_dp);

                this.container.setPadding(containerX,
                        containerY,
                        context.getResources().getDimensionPixelSize(R.dimen.dimen_twenty_four_dp),
                        0);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.arrowView.getLayoutParams();

                // Subtracting the shifted containerX keeps the arrow's center on the anchor's
                // center.
                layoutParams.leftMargin = anchorCenterX - containerX - arrowWidth / 2;
                this.arrowView.setLayoutParams(layoutParams);

                this.pivotX = (float) anchorCenterX;

                if (this.gravity == Gravity.TOP) {
                    this.pivotY = (float) anchorTop;
                } else {
                    this.pivotY = (float) containerY;
                }
            }

            // Beginning animation of container
            if (Build.VERSION.SDK_INT >= 12) {
                // The tooltip starts invisible and zero-sized at the pivot; setListener(null)
                // drops the dismiss listener that an earlier hide() left on this animator.
                this.container.setAlpha(0f);
                this.container.setPivotX(this.pivotX);
                this.container.setPivotY(this.pivotY);
                this.container.setScaleX(0f);
                this.container.setScaleY(0f);
                this.container.animate().setDuration(DURATION_MS).alpha(1f).scaleX(1f).scaleY(1f).setListener(null);
            } else {
                AnimationSet AnimationSet = new AnimationSet(true);
                AnimationSet.setDuration(DURATION_MS);
                AnimationSet.addAnimation(new AlphaAnimation(0f, 1f));
                AnimationSet.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f, this.pivotX, this.pivotY));
                this.container.startAnimation(AnimationSet);
            }

            return false;
        }
    }

    /**
     * Called for clicks that reach the container, before the tooltip hides.
     */
    public interface TooltipListener {
        void onTooltipClick(Tooltip tt);
    }

    public static class TooltipBuilder {

        private final Context context;
        private View anchorView;
        private TooltipStyle style;
        private int gravity = Gravity.BOTTOM;

        public TooltipBuilder(Context context) {
            this.context = context;
        }


        /**
         * For START and END: with a right-to-left anchor, START becomes RIGHT and END becomes
         * LEFT. Otherwise masking with 7 keeps the horizontal bits (START & 7 = 3, LEFT; END & 7 =
         * 5, RIGHT). Any other gravity that is not one of the four sides, such as TOP|LEFT, throws
         * IllegalArgumentException. The result rewrites this builder's gravity, and the anchor
         * must be set first.
         */
        @UiThread
        public Tooltip build() {

            if (this.gravity == Tooltip.GRAVITY_START || this.gravity == Tooltip.GRAVITY_END) {
                if (Build.VERSION.SDK_INT < 17) {
                    this.gravity = this.gravity & 7;

                } else if (this.anchorView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    this.gravity = gravity == Tooltip.GRAVITY_START ? Gravity.RIGHT : Gravity.LEFT;
                } else {
                    this.gravity = gravity & 7;
                }
            }

            if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM || gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
                return new Tooltip(context, anchorView, gravity, style);
            } else {
                throw new IllegalArgumentException("Unsupported gravity - " + this.gravity);
            }
        }


        public TooltipBuilder setAnchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }


        /**
         * Takes TOP, BOTTOM, LEFT, RIGHT, START or END; an unsupported value fails only at
         * build().
         */
        public TooltipBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }


        /**
         * Required: the tooltip reads all of its text, size, padding and color settings from this
         * style.
         */
        public TooltipBuilder setStyle(TooltipStyle style) {
            this.style = style;
            return this;
        }
    }
}
