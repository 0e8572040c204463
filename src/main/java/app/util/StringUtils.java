package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Static string helpers: prefix tests, splitting on several delimiters and comparison.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Tells whether text starts with prefix, optionally ignoring letter case. */
    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** Splits text at each occurrence of any delimiter; the pieces keep their order. */
    public static List<String> split(String text, String[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i <= text.length()) {
            String found = null;
            for (String delimiter : delimiters) {
                if (!delimiter.isEmpty() && text.startsWith(delimiter, i)) {
                    found = delimiter;
                    break;
                }
            }
            if (found != null) {
                parts.add(text.substring(start, i));
                i += found.length();
                start = i;
            } else {
                i++;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** Tells whether two strings are equal, optionally ignoring letter case; two nulls are equal. */
    public static boolean configure(String first, String second, boolean ignoreCase) {
        if (first == null || second == null) return first == second;
        return ignoreCase ? first.equalsIgnoreCase(second) : first.equals(second);
    }
}
