package strings;

/**
 * Static text checks used by the form editors.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Tells whether text is null, empty or only whitespace. */
    public static boolean isBlank(CharSequence text) {
        if (text == null) return true;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }
}
