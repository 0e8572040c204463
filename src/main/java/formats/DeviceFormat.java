package formats;

import java.util.HashMap;

/**
 * How the values of a device type are written: the template text and its details by name.
 */
public final class DeviceFormat {
    public String type = "";
    public String template = "";
    public HashMap<Object, Object> details = new HashMap<>();
}
