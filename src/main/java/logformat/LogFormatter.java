package logformat;

import java.util.Locale;

import app.archive.Logger2;

/**
 * Logs a formatted message at a level: 0 verbose, 1 error, 2 warning, 3 info, anything else debug.
 */
public final class LogFormatter {
    private LogFormatter() {
    }

    public static void logFormatted(String format, int level, String tag, Object... args) {
        String message = String.format(Locale.getDefault(), format, args);
        switch (level) {
            case 0:
                Logger2.verbose(tag, message);
                break;
            case 1:
                Logger2.error(tag, message);
                break;
            case 2:
                Logger2.warn(tag, message);
                break;
            case 3:
                Logger2.info(tag, message);
                break;
            default:
                Logger2.debug(tag, message);
                break;
        }
    }
}
