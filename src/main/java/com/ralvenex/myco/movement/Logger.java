package com.ralvenex.myco.movement;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Writes the movement detection's messages to the system log under one tag. Messages with
 * arguments are format strings.
 */
final class Logger {
    private final @NonNull String mTag;

    Logger(@NonNull final String tag) {
        mTag = tag;
    }

    private static String format(@NonNull final String message, @Nullable final Object... args) {
        return (args == null || args.length == 0) ? message : String.format(Locale.US, message, args);
    }

    void d(@NonNull final String message, final Object... args) {
        Log.d(mTag, format(message, args));
    }

    void i(@NonNull final String message, final Object... args) {
        Log.i(mTag, format(message, args));
    }

    void w(@NonNull final String message, final Object... args) {
        Log.w(mTag, format(message, args));
    }

    void e(@NonNull final String message, final Object... args) {
        Log.e(mTag, format(message, args));
    }

    void e(@NonNull final Throwable thr, @NonNull final String message, final Object... args) {
        Log.e(mTag, format(message, args), thr);
    }
}
