package screen;

import android.content.Context;

/**
 * Facts about the device screen that decide the layout of a screen.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Whether the screen is at least 600dp wide at its narrowest, as on a tablet. */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
