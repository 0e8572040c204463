package formats;

import java.util.HashMap;

/**
 * The formats of one device type by view mode: "1" for the normal and "2" for the expanded list.
 */
public final class DeviceFormatSet {
    public String type = "";
    public HashMap<String, DeviceFormat> formats = new HashMap<>();
}
