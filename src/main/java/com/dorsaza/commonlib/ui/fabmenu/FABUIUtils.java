package com.dorsaza.commonlib.ui.fabmenu;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions for the floating action button menu.
 */
public final class FABUIUtils {

    private FABUIUtils() {
    }

    /**
     * @return dp converted to whole pixels of the context's display.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
