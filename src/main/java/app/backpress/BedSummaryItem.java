package app.backpress;

import android.content.Context;

import app.deviceinfo.DeviceIconProvider;
import device.Bed;
import device.DeviceParam;

import java.util.ArrayList;
import java.util.List;

/**
 * One bed of a patient list with the rows of its devices; buildSummaryLines gives the text lines
 * shown under the bed, one a device: its name followed by its parameters ("Monitor: Heart rate 132 bpm, SpO2 95 %").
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
            String separator = ": ";
            for (Object item : row.params) {
                DeviceParam param = (DeviceParam) item;
                line.append(separator).append(param.name).append(' ').append(param.value);
                if (param.unit != null && !param.unit.isEmpty()) {
                    line.append(' ').append(param.unit);
                }
                separator = ", ";
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
