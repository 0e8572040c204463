package app.backpress;

import android.content.Context;

import app.deviceinfo.DeviceIconProvider;
import device.Bed;

import java.util.ArrayList;
import java.util.List;

/**
 * One bed of a patient list with the rows of its devices; buildSummaryLines gives the text lines
 * shown under the bed, one a device: its name followed by its parameters.
 */
public final class BedSummaryItem {
    public final Bed bed;
    public final DeviceIconProvider iconProvider;
    public final Context context;
    public final Object config;
    public final ArrayList<DeviceItem> rows = new ArrayList<>();

    public BedSummaryItem(Bed bed, DeviceIconProvider iconProvider, Context context, Object config) {
        this.bed = bed;
        this.iconProvider = iconProvider;
        this.context = context;
        this.config = config;
    }

    public final List<String> buildSummaryLines() {
        ArrayList<String> lines = new ArrayList<>();
        for (DeviceItem row : this.rows) {
            StringBuilder line = new StringBuilder(row.device.name);
            for (Object param : row.params) {
                line.append("  ").append(param);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
