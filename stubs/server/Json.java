/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. JSON for the web services.
 */
package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON text to maps, lists, strings, numbers (Double or Long), booleans and null, and back. */
public final class Json {

    private final String text;
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /** Reads one JSON value. */
    public static Object parse(String text) {
        Json json = new Json(text);
        json.space();
        Object value = json.value();
        json.space();
        if (json.at != text.length())
            throw new IllegalArgumentException("JSON: text after the value at " + json.at);
        return value;
    }

    /** Writes a value: maps, collections, arrays of objects, strings, numbers, booleans and null. */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first)
                    out.append(',');
                first = false;
                string(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection || value instanceof Object[]) {
            out.append('[');
            boolean first = true;
            for (Object item : value instanceof Object[] ? List.of((Object[]) value) : (Collection<?>) value) {
                if (!first)
                    out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            string(out, value.toString());
        }
    }

    private static void string(StringBuilder out, String s) {
        out.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        out.append('"');
    }

    private Object value() {
        char c = this.text.charAt(this.at);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            this.at++;
            space();
            if (peek('}'))
                return map;
            do {
                space();
                String key = (String) value();
                space();
                expect(':');
                space();
                map.put(key, value());
                space();
            } while (peek(','));
            expect('}');
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            this.at++;
            space();
            if (peek(']'))
                return list;
            do {
                space();
                list.add(value());
                space();
            } while (peek(','));
            expect(']');
            return list;
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            this.at++;
            while ((c = this.text.charAt(this.at++)) != '"') {
                if (c == '\\') {
                    c = this.text.charAt(this.at++);
                    switch (c) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            out.append((char) Integer.parseInt(this.text.substring(this.at, this.at + 4), 16));
                            this.at += 4;
                            break;
                        default: out.append(c);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (this.text.startsWith(word, this.at)) {
                this.at += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = this.at;
        while (this.at < this.text.length() && "+-0123456789.eE".indexOf(this.text.charAt(this.at)) >= 0)
            this.at++;
        String number = this.text.substring(start, this.at);
        if (number.isEmpty())
            throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
        if (number.matches("-?\\d+"))
            return Long.valueOf(number);
        return Double.valueOf(number);
    }

    private void space() {
        while (this.at < this.text.length() && Character.isWhitespace(this.text.charAt(this.at)))
            this.at++;
    }

    private boolean peek(char c) {
        if (this.at < this.text.length() && this.text.charAt(this.at) == c) {
            this.at++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!peek(c))
            throw new IllegalArgumentException("JSON: expected '" + c + "' at " + this.at);
    }
}
