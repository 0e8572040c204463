package compat;

import android.content.Context;
import android.os.Build;

/**
 * Checks the platform level the app runs on.
 */
public final class SdkCompat {
    private SdkCompat() {
    }

    /**
     * True when the device runs at least the given API level.
     */
    public static boolean isAtLeast(Context context, int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
