/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. XML text helpers.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Escaping and element building for the one-line XML messages. */
public final class Xml {

    private Xml() {
    }

    /** The text with the five XML special characters escaped; null gives an empty string. */
    public static String esc(String text) {
        if (text == null)
            return "";
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                case '\r': out.append("&#13;"); break;
                case '\n': out.append("&#10;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** {@code <name>text</name>}, the text escaped; an empty or null text gives {@code <name></name>}. */
    public static String tag(String name, Object text) {
        return "<" + name + ">" + esc(text == null ? null : String.valueOf(text)) + "</" + name + ">";
    }

    /**
     * The attribute of an element as an element of the given name: {@code <Name>value</Name>}; nothing
     * when the attribute is empty, since the app's parsers read an empty element's text as null.
     */
    public static String tag(String name, org.w3c.dom.Element element, String attribute) {
        String value = element.getAttribute(attribute);
        return value.isEmpty() ? "" : tag(name, value);
    }

    /** Base64 of the UTF-8 text, as system option values travel. */
    public static String base64(String text) {
        return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }
}
