package formatting;

import android.content.Context;

import java.util.HashMap;

/**
 * The texts of the device format strings by device type and detail, with the label of each
 * detail.
 */
public final class FormatDispatcher {
    public final Context context;
    public final HashMap<String, HashMap<String, String>> entries = new HashMap<>();
    public final HashMap<String, String> labels = new HashMap<>();

    public FormatDispatcher(Context context) {
        this.context = context;
    }

    /** Adds text to the detail of the device type; the detail keeps the label given last. */
    public final void add(String deviceType, String detail, String text, String label) {
        HashMap<String, String> details = this.entries.get(deviceType);
        if (details == null) {
            details = new HashMap<>();
            this.entries.put(deviceType, details);
        }
        String previous = details.get(detail);
        details.put(detail, previous == null ? text : previous + text);
        this.labels.put(deviceType + "/" + detail, label);
    }
}
