package util;

import app.archive.Logger2;

/**
 * Logs a message made of a prefix and a text, such as an error's own message.
 */
public final class LogHelper {
    private LogHelper() {
    }

    public static void logMessage(String prefix, String text, String tag) {
        Logger2.info(tag, prefix + text);
    }
}
