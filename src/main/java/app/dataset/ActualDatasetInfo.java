package app.dataset;

import formatting.FormatDispatcher;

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
}
