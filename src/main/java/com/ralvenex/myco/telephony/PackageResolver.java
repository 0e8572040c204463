package com.ralvenex.myco.telephony;

import android.os.Build;

import androidx.annotation.VisibleForTesting;

/**
 * Helper class to get Android version specific package names.
 */
final class PackageResolver {
    /**
     * This is compared with the major part of Build.VERSION.RELEASE, not with
     * Build.VERSION.SDK_INT.
     */
    private static final int S_VERSION_CODE = 12;
    /**
     * Target package name before Android 12
     */
    @VisibleForTesting
    static final String SH2_TARGET = "com.android.dialer";

    /**
     * Target package name for Android 12 and higher
     */
    @VisibleForTesting
    static final String SH4_TARGET = "com.ralvenex.myco.extensions";

    /**
     * Static helper only, never instantiated.
     */
    private PackageResolver() {
    }

    /**
     * Get target package name for the current android version.
     * @return the package name for the current android version
     */
    public static String getTargetPackageName() {
        // "12" or "13.0" selects SH4_TARGET, and "11" selects SH2_TARGET.
        return is12plus() ? SH4_TARGET : SH2_TARGET;
    }

    /**
     * Return true if current Android version is at least 12 or higher.
     *
     * @return true if current Android version is at least 12, false otherwise.
     */
    public static boolean is12plus() {
        String release = Build.VERSION.RELEASE;
        // the release string may carry minor parts (e.g. "8.1.0"), only the major version is compared
        int dot = release.indexOf('.');
        // For example, "12.1" is cut to "12", which parses as 12, and 12 >= 12 gives true.
        return Integer.parseInt(dot >= 0 ? release.substring(0, dot) : release) >= S_VERSION_CODE;
    }
}
