/*
 * Shrinks carousel items as they move away from the centre, and shifts each along the scroll axis
 * by half the size it lost, signed like its position ratio.
 */
package com.sydera.myids.ui.util;

import android.view.View;

import app.log.SecureLog;

/**
 * Defines scaling factor for items in carousel list.
 *
 */
public class ZoomPostLayoutTransformer implements CarouselLayoutManager.ItemTransformer {
    private static final double NON_SELECT_ITEM_SCALE_FACTOR = 1.8;

    @Override
    public ItemTransformation transformChild(@androidx.annotation.NonNull View child, float itemPositionToCenterRatio, int orientation) {
        // Ratio 0 gives (1 - 1.8*atan(1)/pi)*1.8 = 0.99, ratio 1 gives about 0.66, and large
        // ratios approach 0.18.
        float scale = (float) ((1 -
                (NON_SELECT_ITEM_SCALE_FACTOR * StrictMath.atan(Math.abs(itemPositionToCenterRatio) + 1) / Math.PI)) * 1.8);
        SecureLog.info("CarouselZoomPostLayout", "scale :" + scale);
        float translationX, translationY;
        // Orientation 1 is RecyclerView.VERTICAL, so the shift is along y there and x stays 0.
        if (1 == orientation) {
            translationX = 0;
            translationY = Math.signum(itemPositionToCenterRatio) * (child.getMeasuredHeight() * (1 - scale) / 2);
        } else {
            translationX = Math.signum(itemPositionToCenterRatio) * (child.getMeasuredWidth() * (1 - scale) / 2);
            translationY = 0;
        }
        return new ItemTransformation(scale, scale, translationX, translationY);
    }
}
