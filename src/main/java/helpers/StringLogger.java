package helpers;

import app.archive.Logger2;

/**
 * Logs a message built from three parts without the caller joining them first.
 */
public final class StringLogger {
    private StringLogger() {
    }

    public static void logConcat(String first, String second, String third, String tag) {
        Logger2.info(tag, first + second + third);
    }
}
