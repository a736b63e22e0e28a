/*
 * Reads two display facts from the context's resources: a boolean resource setting and the length
 * of the screen's shorter side.
 */
package com.solveno.myapp;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display facts that {@link ColumnGridLayoutManager} adapts its column count to.
 */
public class DisplayUtils {

    /**
     * Whether grids adapt their column count to their width: the app's use_adaptive_columns
     * setting.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The screen's width in pixels as the device is held upright, that is the smaller side of the
     * display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same result in both orientations, e.g. 1080 for a 1080
        // by 1920 screen whether it is held upright or sideways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
