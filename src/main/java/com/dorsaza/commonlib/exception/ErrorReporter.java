package com.dorsaza.commonlib.exception;

import android.util.Log;

import java.util.Locale;

/**
 * Writes error reports to the system log.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * Logs format filled with args as an error under tag.
     *
     * @param level the report's level: 1 for an error, other values for a warning.
     */
    public static void report(String format, int level, String tag, Object[] args) {
        String message = String.format(Locale.getDefault(), format, args);
        if (level == 1) {
            Log.e(tag, message);
        } else {
            Log.w(tag, message);
        }
    }
}
