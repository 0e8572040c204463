package app.archive;

/**
 * Short-form logging calls that write through {@link Logger2}: v/verbose and trace at verbose level, w/warn at warn level.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Logger2.debug(tag, message);
    }

    public static void error(String tag, String message) {
        Logger2.error(tag, message);
    }

    public static void info(String tag, String message) {
        Logger2.info(tag, message);
    }

    public static void trace(String tag, String message) {
        Logger2.verbose(tag, message);
    }

    public static void v(String tag, String message) {
        Logger2.verbose(tag, message);
    }

    public static void verbose(String tag, String message) {
        Logger2.verbose(tag, message);
    }

    public static void w(String tag, String message) {
        Logger2.warn(tag, message);
    }

    public static void warn(String tag, String message) {
        Logger2.warn(tag, message);
    }
}
