package text;

/**
 * Text clean-up for option values that the server sends.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    /**
     * Trims the value and gives an empty string for null, so that two values can be compared.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
