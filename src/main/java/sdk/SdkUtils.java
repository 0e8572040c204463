package sdk;

import android.content.Context;
import android.os.Build;

/**
 * Platform version checks.
 */
public final class SdkUtils {
    private SdkUtils() {
    }

    /**
     * True when the device runs the given API level or a later one.
     */
    public static boolean isAtLeast(Context context, int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
