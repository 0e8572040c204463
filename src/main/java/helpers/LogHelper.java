package helpers;

import app.archive.Logger2;

/**
 * Log lines built from a prefix and a value, with the tag given last.
 */
public final class LogHelper {

    private LogHelper() {
    }

    public static void error(String prefix, String text, String tag) {
        Logger2.error(tag, prefix + text);
    }

    public static void warn(String prefix, String text, String tag) {
        Logger2.warn(tag, prefix + text);
    }

    public static void logException(String prefix, String text, String tag) {
        Logger2.error(tag, prefix + text);
    }

    public static void logValue(String prefix, String value, String tag) {
        Logger2.verbose(tag, prefix + value);
    }

    public static void logJoined(String prefix, String value, String tag) {
        Logger2.debug(tag, prefix + value);
    }

    /**
     * @return the name of an identity scan target: 1 none, 2 patient, 3 device, 4 resource.
     */
    public static String scanTargetName(int target) {
        switch (target) {
            case 1:
                return "NONE";
            case 2:
                return "PATIENT";
            case 3:
                return "DEVICE";
            case 4:
                return "RESOURCE";
            default:
                return "UNKNOWN(" + target + ")";
        }
    }
}
