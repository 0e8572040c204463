package formats;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * How the values of a device type are written in one view mode: the template text, built from
 * its parts in the order they were read.
 */
public final class DeviceFormat {
    public String type = "";
    public String template = "";
    public ArrayList<String> parts = new ArrayList<>();

    /** The detail lists of the format, keyed by their type. */
    public HashMap<Object, Object> details = new HashMap<>();

    /** Adds a part of the template text. */
    public final void append(String text) {
        this.parts.add(text);
        this.template = this.template + text;
    }
}
