package com.ralvenex.myco.location;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * The manager class for one-time Location requests.
 *
 */
public final class LocationManager {

    /**
     * Explicit target package for request broadcasts on API levels above 29.
     */
    static final String LOCATION_MANAGER_PACKAGE = "com.ralvenex.myco.locationmanager";
    /**
     * Only receivers holding this permission get the request broadcasts.
     */
    static final String BROADCAST_LOCATION_REQUEST_PERMISSION = "com.ralvenex.myco.location.permission.BROADCAST_LOCATION_REQUEST";

    /**
     * Static methods only; this class cannot be instantiated.
     */
    private LocationManager(){}

    /**
     * Retrieves locations
     * @param context context.
     * @param listener location listener.
     */
    public static void getLocations(@NonNull Context context, @NonNull LocationListener listener) {
        // Create handler with UI thread looper.
        context.sendBroadcast(GetLocationsRequest.createIntent(listener, new Handler(context.getMainLooper())), BROADCAST_LOCATION_REQUEST_PERMISSION);
    }

    /**
     * Retrieves locations
     * @param context context,
     * @param listener location listener.
     * @param handler handler which will receive callback.
     */
    public static void getLocations(@NonNull Context context, @NonNull LocationListener listener, @NonNull Handler handler) {
        // The listener is called on this handler's thread, once, and only if the request succeeds.
        context.sendBroadcast(GetLocationsRequest.createIntent(listener, handler), BROADCAST_LOCATION_REQUEST_PERMISSION);
    }
}
