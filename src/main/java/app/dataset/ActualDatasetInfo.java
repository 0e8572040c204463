package app.dataset;

import app.content.model.ItemGroup;

import android.text.TextUtils;

import device.Bed;
import device.Device;
import formats.DeviceFormat;
import formats.DeviceFormatSet;
import formatting.FormatDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The device format caches of the alarm module (formats by device type, the format list, device
 * names and the index of each type), and the icons of each device type.
 */
public class ActualDatasetInfo {
    public final int version;
    public Object formatsByType;
    public Object formats;
    public Object namesByDevice;
    public Object typeIndex;
    public FormatDispatcher dispatcher;
    public Object formatter;

    public ActualDatasetInfo() {
        this(0);
    }

    public ActualDatasetInfo(int version) {
        this.version = version;
    }

    /**
     * This dataset as the screens read it: itself when it already is an ItemGroup, else an empty
     * ItemGroup of the same version.
     */
    public ItemGroup toModel() {
        return this instanceof ItemGroup ? (ItemGroup) this : new ItemGroup(this.version);
    }

    /**
     * The device type's icon, filled when highlighted.
     */
    public static int getIcon(String type, boolean highlighted) {
        return Tools.getIconRes(Tools.parseType(type), highlighted);
    }

    /**
     * The device type's wide icon, shown in lists and headers.
     */
    public static int getWideIcon(String type) {
        return Tools.getDefaultIconRes(Tools.parseType(type));
    }

    /**
     * The device's name: its type's name string with the device's values in its placeholders,
     * or the device's own name when its type has none.
     */
    public final String displayName(Device device) {
        Object name = this.namesByDevice instanceof Map ? ((Map<?, ?>) this.namesByDevice).get(device.category) : null;
        if (!(name instanceof String) || ((String) name).trim().isEmpty()) {
            return device.name;
        }
        return fill(device, (String) name);
    }

    /** The title of a device row: its name as displayName gives it. */
    public final String formatTitle(Device device) {
        return displayName(device);
    }

    /** The detail text of a device row, in the expanded view mode "2" while expanded. */
    public final String formatDetail(Device device, String mode, boolean expanded) {
        return formatted(device, expanded ? "2" : mode, true);
    }

    /**
     * The device's text in the view mode ("1" normal, "2" expanded): its type's template with the
     * device's values in its placeholders, empty when the type has none. Without useHtml the text
     * is escaped, so that it shows as written.
     */
    public final String formatted(Device device, String mode, boolean useHtml) {
        Object set = this.formatsByType instanceof Map ? ((Map<?, ?>) this.formatsByType).get(device.category) : null;
        DeviceFormat format = set instanceof DeviceFormatSet ? ((DeviceFormatSet) set).formats.get(mode) : null;
        if (format == null || format.template == null) {
            return "";
        }
        String text = fill(device, format.template);
        return useHtml ? text.replace("\n", "<br>") : TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    private String fill(Device device, String template) {
        HashSet<String> placeholders = new HashSet<>();
        Matcher matcher = Bed.PLACEHOLDER_PATTERN.matcher(template);
        while (matcher.find()) {
            placeholders.add(matcher.group(0));
        }
        HashMap<String, ArrayList<String>> values = new HashMap<>();
        Bed.collectPlaceholderValues(device, placeholders, values);
        String text = template;
        for (String placeholder : placeholders) {
            ArrayList<String> found = values.get(placeholder);
            text = text.replace(placeholder, found == null ? "" : TextUtils.join(", ", found));
        }
        return text;
    }
}
