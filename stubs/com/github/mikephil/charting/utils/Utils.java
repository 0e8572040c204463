// Stand-in for MPAndroidChart's utilities: dp to pixel conversion with the system display density.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/**
 * Unit conversion for chart sizes.
 */
public final class Utils {

    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
