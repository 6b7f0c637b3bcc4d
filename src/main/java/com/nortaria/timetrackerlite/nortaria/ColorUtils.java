package com.nortaria.timetrackerlite.nortaria;

import android.graphics.Color;

public class ColorUtils {

    /**
     * True when the colour is light enough that black text reads better on it than white text.
     */
    public static boolean isLight(int argb) {
        double luminance = (0.299 * Color.red(argb) + 0.587 * Color.green(argb) + 0.114 * Color.blue(argb)) / 255;
        return luminance > 0.5;
    }
}
