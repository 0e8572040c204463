package app.logging;

import app.archive.Logger2;
import app.error.ServerError;

/**
 * Log lines put together from pieces, with the tag given last.
 */
public final class LogFormat {

    private LogFormat() {
    }

    public static void logWrapped(String prefix, String value, String suffix, String tag) {
        Logger2.verbose(tag, prefix + value + suffix);
    }

    /**
     * Logs only when there is an error.
     */
    public static void logError(ServerError error, String prefix, String tag) {
        if (error != null) {
            Logger2.error(tag, prefix + error);
        }
    }

    public static void logMessage(String prefix, String text, String tag) {
        Logger2.warn(tag, prefix + text);
    }

    public static void verbose(String prefix, String tag, Object value) {
        Logger2.verbose(tag, prefix + value);
    }
}
