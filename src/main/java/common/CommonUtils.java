package common;

/**
 * Small checks the service makes on option values.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
