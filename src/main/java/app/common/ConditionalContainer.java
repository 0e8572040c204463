package app.common;

import app.archive.Logger2;

/**
 * Logs a warning made of a prefix and a value, such as a file name.
 */
public final class ConditionalContainer {
    private ConditionalContainer() {
    }

    public static final void logWarn(String prefix, Object value, String tag) {
        Logger2.warn(tag, prefix + value);
    }
}
