package formats;

import java.util.ArrayList;

/**
 * How the values of a device type are written in one view mode: the template text, built from
 * its parts in the order they were read.
 */
public final class DeviceFormat {
    public String type = "";
    public String template = "";
    public ArrayList<String> parts = new ArrayList<>();

    /** Adds a part of the template text. */
    public final void append(String text) {
        this.parts.add(text);
        this.template = this.template + text;
    }
}
