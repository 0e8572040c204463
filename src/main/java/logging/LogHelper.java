package logging;

import app.archive.Logger2;

import java.util.Arrays;

/**
 * Short forms of the app log for messages made of two parts or of a format string.
 */
public final class LogHelper {

    private LogHelper() {
    }

    /** Logs text followed by value at debug level under tag. */
    public static void log(String text, String value, String tag) {
        Logger2.debug(tag, text + value);
    }

    /** Logs text followed by value at verbose level under tag. */
    public static void logConcat(String text, String value, String tag) {
        Logger2.verbose(tag, text + value);
    }

    /** Logs format filled with the first count arguments at warning level under tag. */
    public static void logFormatted(String format, int count, String tag, Object[] arguments) {
        Logger2.warn(tag, String.format(format, Arrays.copyOf(arguments, count)));
    }
}
