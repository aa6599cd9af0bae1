/*
 * Decides from the display's pixel size whether the device is a shelf screen. It compares the long
 * side with the short side, so the result is the same in portrait and landscape.
 */
package com.evbetia.player.app.presentation.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Shelf screens are the long, narrow bar displays mounted on shelf edges; the start screens use
 * their own layouts there.
 */
public class ShelfScreenUtils {
    /** Long side divided by short side from which a display counts as a shelf screen. */
    private static final float SHELF_ASPECT_RATIO = 2.5f;

    private ShelfScreenUtils() {
    }

    public static boolean isShelfScreen(Context context) {
        if (context == null) {
            return false;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // shortSide > 0 prevents a division by zero. For example, 1920x540 gives 3.56 and counts
        // as a shelf screen, while 1920x1080 gives 1.78 and does not.
        return shortSide > 0 && (float) longSide / shortSide >= SHELF_ASPECT_RATIO;
    }
}
