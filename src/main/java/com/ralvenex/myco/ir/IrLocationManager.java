// Stand-in for the device vendor's infrared location service: a device without an IR reader.
package com.ralvenex.myco.ir;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands infrared location reports to registered listeners.
 */
public final class IrLocationManager {

    /** Feature a device with an infrared location reader declares. */
    public static final String IR_LOCATION_FEATURE = "com.ralvenex.hardware.IR_LOCATION";

    /**
     * Receives infrared location reports.
     */
    public interface IrLocationListener {
        void onLocation(IrLocation location);
    }

    private final Context context;
    private final List<IrLocationListener> listeners = new ArrayList<>();

    private IrLocationManager(Context context) {
        this.context = context;
    }

    public static IrLocationManager createInstance(Context context) {
        return new IrLocationManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public final boolean hasIrCapabilities() {
        PackageManager pm = this.context.getPackageManager();
        return pm != null && pm.hasSystemFeature(IR_LOCATION_FEATURE);
    }

    public final void register(IrLocationListener listener) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public final void unRegister(IrLocationListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Passes one report to every registered listener.
     */
    public final void dispatch(IrLocation location) {
        IrLocationListener[] copy;
        synchronized (this.listeners) {
            copy = this.listeners.toArray(new IrLocationListener[0]);
        }
        for (IrLocationListener listener : copy) {
            listener.onLocation(location);
        }
    }
}
