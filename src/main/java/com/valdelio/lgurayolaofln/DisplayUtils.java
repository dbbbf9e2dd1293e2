package com.valdelio.lgurayolaofln;

import android.content.Context;

/**
 * Display facts for laying out the app's screens.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return true when grids fit their column count to their width (resource dynamic_columns).
     */
    public static boolean useDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.dynamic_columns);
    }

    /**
     * @return the screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
