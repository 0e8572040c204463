package app.model4;

import types.MediaType;

/**
 * One field of a displayed element: its id, kind, value and colour code.
 */
public final class DisplayAttribute {
    public String id;
    public MediaType type = MediaType.UNKNOWN;
    public String value;
    public String colorCode;

    /** The colour code with a leading '#', or "" when there is none. */
    public final String getColor() {
        String color = this.colorCode;
        if (color == null || color.isEmpty()) {
            return "";
        }
        return color.startsWith("#") ? color : "#".concat(color);
    }
}
