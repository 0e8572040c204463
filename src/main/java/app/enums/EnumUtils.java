package app.enums;

/**
 * Positions of the log levels, counted from 1 as the server numbers them.
 */
public final class EnumUtils {
    private EnumUtils() {
    }

    /**
     * The position of a log level; levels outside 1 to 5 have none and give 0.
     */
    public static int ordinal(int level) {
        return level >= 1 && level <= 5 ? level : 0;
    }
}
