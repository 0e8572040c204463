package app.backpress;

import android.content.Context;

import app.deviceinfo.DeviceIconProvider;

/**
 * What the bed summaries of a patient list share: the alarm module's items, the screen's context,
 * the module's settings and the device icons.
 */
public final class EquivalenceMatcher {
    public final Object itemMap;
    public final Context context;
    public final Object config;
    public final DeviceIconProvider iconProvider;

    public EquivalenceMatcher(Object itemMap, Context context, Object config) {
        this.itemMap = itemMap;
        this.context = context;
        this.config = config;
        this.iconProvider = new DeviceIconProvider();
    }
}
