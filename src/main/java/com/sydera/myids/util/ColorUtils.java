/*
 * Android ARGB color arithmetic: blending two colors, Euclidean distance between colors in RGB
 * space, scaling channels to darken or lighten, hex formatting and a dark-or-light test. All
 * methods are static and keep no state; colorDistance and isDarkRgb reuse distance3d, and
 * isDarkColor feeds isDarkRgb channels scaled to 0..1.
 */
package com.sydera.myids.util;

import android.graphics.Color;

public class ColorUtils {

    public static int blendColors(int color1, int color2) {
        // Equal weights, so each channel is the truncated mean, e.g. red 200 and 101 give 150.
        return blendColorsWithRatio(color1, color2, 0.50);
    }

    /**
     * ratio weights color1 and 1 - ratio weights color2 on every channel, alpha included, and the
     * int cast truncates, e.g. red 200 and 100 at ratio 0.25 give 50 + 75 = 125. Nothing is
     * clamped, so ratio is meant to lie between 0 and 1.
     */
    public static int blendColorsWithRatio(int color1, int color2, double ratio) {
        float r = (float) ratio;
        float ir = (float) 1.0 - r;

        float rgb1[] = new float[3];
        float rgb2[] = new float[3];

        rgb1[0] = Color.red(color1);
        rgb1[1] = Color.green(color1);
        rgb1[2] = Color.blue(color1);

        rgb2[0] = Color.red(color2);
        rgb2[1] = Color.green(color2);
        rgb2[2] = Color.blue(color2);

        int red = (int) (rgb1[0] * r + rgb2[0] * ir);
        int green = (int) (rgb1[1] * r + rgb2[1] * ir);
        int blue = (int) (rgb1[2] * r + rgb2[2] * ir);
        int alpha = (int) (Color.alpha(color1) * r + Color.alpha(color2) * ir);
        return Color.argb(alpha, red, green, blue);
    }


    public static double distance3d(double x1, double y1, double z1, double x2, double y2,
                                    double z2) {
        double xd = x2 - x1;
        double yd = y2 - y1;
        double zd = z2 - z1;
        double dist;

        dist = Math.sqrt(xd * xd + yd * yd + zd * zd);

        return dist;
    }


    /**
     * Alpha is ignored; on the 0..255 scale the result runs from 0 up to about 441.7 for black
     * against white.
     */
    public static double colorDistance(int color1, int color2) {
        float rgb1[] = new float[3];
        float rgb2[] = new float[3];

        rgb1[0] = Color.red(color1);
        rgb1[1] = Color.green(color1);
        rgb1[2] = Color.blue(color1);

        rgb2[0] = Color.red(color2);
        rgb2[1] = Color.green(color2);
        rgb2[2] = Color.blue(color2);

        return distance3d(rgb1[0], rgb1[1], rgb1[2], rgb2[0], rgb2[1], rgb2[2]);
    }

    public static double vectorDistance(double[] rgb1, double[] rgb2) {
        return distance3d(rgb1[0], rgb1[1], rgb1[2], rgb2[0], rgb2[1], rgb2[2]);
    }

    /**
     * Each RGB channel is scaled by 1 - value and rounded, e.g. red 200 with value 0.25 becomes
     * 150; a value above 1 turns channels negative, which the clamp sets to 0. Alpha is kept.
     */
    public static int darkenColor(int color, double value) {
        double multiple = 1.0 - value;
        int r = (int) Math.round(Color.red(color) * multiple);
        int g = (int) Math.round(Color.green(color) * multiple);
        int b = (int) Math.round(Color.blue(color) * multiple);
        if (r < 0)
            r = 0;
        else if (r > 255)
            r = 255;
        if (g < 0)
            g = 0;
        else if (g > 255)
            g = 255;
        if (b < 0)
            b = 0;
        else if (b > 255)
            b = 255;
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Scales by 1 + value, so red 200 with value 0.5 gives 300, which the clamp cuts to 255.
     */
    public static int lightenColor(int color, double value) {
        double multiple = value + 1.0;
        int r = (int) Math.round(Color.red(color) * multiple);
        int g = (int) Math.round(Color.green(color) * multiple);
        int b = (int) Math.round(Color.blue(color) * multiple);
        if (r < 0)
            r = 0;
        else if (r > 255)
            r = 255;
        if (g < 0)
            g = 0;
        else if (g > 255)
            g = 255;
        if (b < 0)
            b = 0;
        else if (b > 255)
            b = 255;
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Base-16 Integer.toString gives lowercase digits without padding, so one-digit values get a
     * leading zero: red 10, green 255, blue 0 give "0aff00". Alpha is dropped and no '#' is added.
     */
    public static String toHexString(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        String redStr = Integer.toString(red, 16);
        String greenStr = Integer.toString(green, 16);
        String blueStr = Integer.toString(blue, 16);

        return new StringBuilder().append(redStr.length() == 2 ? "" : "0").append(redStr)
                .append(greenStr.length() == 2 ? "" : "0").append(greenStr)
                .append(blueStr.length() == 2 ? "" : "0").append(blueStr).toString();
    }



    /**
     * Components are on a 0..1 scale; a color is dark when strictly nearer black than white, so
     * mid-grey 0.5 returns false.
     */
    public static boolean isDarkRgb(double red, double green, double blue) {
        double rgb[] = new double[]{red, green, blue};

        double distWhite = distance3d(rgb[0], rgb[1], rgb[2], 1.0, 1.0, 1.0);
        double distBlack = distance3d(rgb[0], rgb[1], rgb[2], 0.0, 0.0, 0.0);

        return distBlack < distWhite;
    }

    public static boolean isDarkColor(int color) {
        float rgb[] = new float[3];

        rgb[0] = Color.red(color) / 255.0f;
        rgb[1] = Color.green(color) / 255.0f;
        rgb[2] = Color.blue(color) / 255.0f;

        return isDarkRgb(rgb[0], rgb[1], rgb[2]);
    }
}
