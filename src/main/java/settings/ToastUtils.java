package settings;

/**
 * Reads on/off flags that are kept as text, such as the build's socket settings.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    /**
     * True for "true", "yes" or "1" (case and surrounding blanks ignored); false for anything else
     * and for null.
     */
    public static boolean isEnabled(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
    }
}
