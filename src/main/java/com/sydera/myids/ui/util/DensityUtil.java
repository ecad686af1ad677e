/*
 * Converts between density-independent pixels and screen pixels using the display's logical
 * density, rounding to the nearest whole pixel.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

    private DensityUtil()
    {
    }

    private static float getDensity(Context context)
    {
        // Logical density dpi over 160; e.g. densityDpi 320 gives 2.0, so 10 dp becomes 20 px.
        return (float) context.getResources().getDisplayMetrics().densityDpi/DisplayMetrics.DENSITY_DEFAULT;
    }

    public static int dpToPx(Context context, int dp)
    {
        return Math.round(dp * getDensity(context));
    }

    public static int pxToDp(Context context, int px)
    {
        // At densityDpi 480 (factor 3.0), 50 px gives round(16.67) = 17 dp.
        return Math.round(px / getDensity(context));
    }
}
