package com.sydera.myids.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;

/**
 * Places children left to right like words in a paragraph and wraps to a new row when the next
 * child would cross the right padding. Each row is as tall as its tallest child plus that child's
 * vertical margins.
 */
public class WrappingLayout extends MAMRelativeLayout {
    public WrappingLayout(Context context) {
        super(context);

    }

    public WrappingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WrappingLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        final int myWidth = right - left;

        // These are used to place the children.
        int currX = getPaddingLeft();
        int currY = getPaddingTop();
        int rowTallestChildHeight = 0;
        int mLeftMargin = 0;
        int mRightMargin = 0;
        int mTopMargin = 0;
        int mBottomMargin = 0;
        // Observe all the children. Place each in the next position
        // in the current row (like words in a paragraph). When we
        // can't fit any more children into the current row, start a
        // new row.

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // GONE children take no space. INVISIBLE children still take up their slot.
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // The else branch resets all four margins, so a child without margin params does not
            // inherit the previous child's margins.
            if (child.getLayoutParams() != null
                    && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                mLeftMargin = layoutParams.leftMargin;
                mRightMargin = layoutParams.rightMargin;

                mTopMargin = layoutParams.topMargin;
                mBottomMargin = layoutParams.bottomMargin;
            } else {
                mBottomMargin = 0;
                mLeftMargin = 0;
                mRightMargin = 0;
                mTopMargin = 0;
            }

            // Figure out if the next child goes on the current row or the next one.
            if (currX + mLeftMargin + childWidth + mRightMargin + getPaddingRight() > myWidth) {
                currX = getPaddingLeft();
                currY += rowTallestChildHeight;
                rowTallestChildHeight = mTopMargin + childHeight + mBottomMargin;
            } else {
                rowTallestChildHeight = Math.max(rowTallestChildHeight, mTopMargin + childHeight + mBottomMargin);
            }

            // Left and top margins offset the child. Right and bottom margins only add spacing to
            // the next child and to the row height.
            child.layout(currX + mLeftMargin, currY + mTopMargin, currX + mLeftMargin + childWidth, currY + mTopMargin + childHeight);

            currX += mLeftMargin + childWidth + mRightMargin;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first: it measures the children, and measureWrappedHeight reads their measured
        // sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Arguments map as itemPaddingY = top padding, itemMarginY = bottom padding, paddingX =
        // left padding, marginX = right padding.
        final int desiredHeight = measureWrappedHeight(specWidth, getPaddingTop(), getPaddingBottom(),
                getPaddingLeft(), getPaddingRight());

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize;
        // EXACTLY always takes the given height. AT_MOST takes it when the wrapped height is equal
        // or larger, which can cut off the last rows.
        if (heightMode == MeasureSpec.UNSPECIFIED
                || (heightMode == MeasureSpec.AT_MOST && desiredHeight < specHeight)) {
            // No height given, or the wrapped height fits within the limit: use the wrapped height.
            heightSize = desiredHeight;
        } else {
            // Otherwise take the given height.
            heightSize = specHeight;
        }

        // Always just take up all of the width we have.
        setMeasuredDimension(specWidth, heightSize);
    }

    /**
     * Repeats onLayout's row logic without placing anything. Both must change together, or the
     * measured height will not match the actual placement.
     */
    int measureWrappedHeight(int specWidth, int itemPaddingY, int itemMarginY, int paddingX, int marginX) {

        final int mWidth = specWidth;

        // These are used to place the children.
        int currX = paddingX;
        int currY = itemPaddingY;
        int rowTallestChildHeight = 0;
        int mLeftMargin = 0;
        int mRightMargin = 0;
        int mTopMargin = 0;
        int mBottomMargin = 0;
        // Observe all the children. Place each in the next position
        // in the current row (like words in a paragraph). When we
        // can't fit any more children into the current row, start a
        // new row.

        int childHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            final int childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();

            if (child.getLayoutParams() != null
                    && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                mLeftMargin = layoutParams.leftMargin;
                mRightMargin = layoutParams.rightMargin;

                mTopMargin = layoutParams.topMargin;
                mBottomMargin = layoutParams.bottomMargin;
            } else {
                mBottomMargin = 0;
                mLeftMargin = 0;
                mRightMargin = 0;
                mTopMargin = 0;
            }


            // Figure out if the next child goes on the current row or the next one.
            if (currX + mLeftMargin + childWidth + mRightMargin + marginX > mWidth) {
                currX = paddingX;
                currY += rowTallestChildHeight;
                rowTallestChildHeight = mTopMargin + childHeight + mBottomMargin;
            } else {
                rowTallestChildHeight = Math.max(rowTallestChildHeight, mTopMargin + childHeight + mBottomMargin);
            }

            currX += mLeftMargin + childWidth + mRightMargin;
        }
        // Account for the padding and margin

        return currY + itemMarginY + rowTallestChildHeight;
    }
}
