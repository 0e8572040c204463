package app.logging;

import app.archive.Logger2;

/**
 * Logs a failure: text followed by the error's message, at error level under tag.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(String text, String message, String tag) {
        Logger2.error(tag, text + message);
    }
}
