package app.debug;

import app.archive.Logger2;

/**
 * Writes an error line made of a fixed prefix and a message that may be null.
 */
public final class LogHelper {

    private LogHelper() {
    }

    public static final void logWithPrefix(String prefix, String message, String tag) {
        Logger2.error(tag, prefix + message);
    }
}
