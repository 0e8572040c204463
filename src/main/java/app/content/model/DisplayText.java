/*
 * Holds label parts; buildLabel joins only prefix and suffix, substituting "0" for a null or empty
 * suffix.
 */
package app.content.model;

/**
 * Text parts from which a label is built
 */
public final class DisplayText {
    public String value = "";
    public String separator = "";

    public String prefix = "";
    public String suffix = "";

    public DisplayText() {
    }

    /**
     * Example: prefix "a" with suffix "" gives "a0".
     */
    public String buildLabel() {
        String result = prefix;
        if ((suffix == null) || suffix.isEmpty()) {
            result += "0";
        } else {
            result += suffix;
        }
        return result;
    }
}
