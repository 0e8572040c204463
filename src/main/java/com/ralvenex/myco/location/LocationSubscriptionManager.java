package com.ralvenex.myco.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * The manager class for Location update subscriptions.
 *
 */
public final class LocationSubscriptionManager {

    private static final String LOG_TAG = "LocationSubscriptionMgr";
    // Permission that senders of location update broadcasts must hold.
    private static final String BROADCAST_LOCATION_UPDATED_PERMISSION = "com.ralvenex.myco.location.permission.SEND_BROADCAST_LOCATIONS";
    // Permission that receivers of location update broadcasts must hold.
    static final String ACCESS_LOCATIONS_PERMISSION = "com.ralvenex.myco.location.permission.ACCESS_LOCATIONS";
    /**
     * Broadcast Action: The current locations.
     */
    static final String ACTION_LOCATION_UPDATED_BROADCAST = "com.ralvenex.myco.location.action.LOCATION_UPDATED_BROADCAST";


    private final Context mContext;
    private final Handler mHandler; // thread handler for broadcast receiver.

    /**
     * Guarded by synchronizing on the list itself. The first registration starts the subscription,
     * and removing the last one stops it.
     */
    private final List<LocationListener> mListeners = new ArrayList<>();

    /**
     * Will be used for receiving broadcast of updated locations.
     */
    private final LocationUpdateReceiver mReceiver = new LocationUpdateReceiver();


    /**
     * Creates an instance using a handler on the main looper.
     * @param context the application context
     */
    private LocationSubscriptionManager(@NonNull Context context) {
        // createInstance passes the application context, so holding it here does not keep an
        // activity alive.
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Creates an instance using the given handler.
     * @param context the application context
     * @param handler the handler for the broadcast receiver.
     */
    private LocationSubscriptionManager(@NonNull Context context, @NonNull Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Creates an instance.
     * @param context application context.
     */
    public static LocationSubscriptionManager createInstance(@NonNull Context context) {
        return new LocationSubscriptionManager(context.getApplicationContext());
    }

    /**
     * Creates an instance with specified handler.
     * @param context application context.
     * @param handler handler to use for the broadcast receiver and listener callbacks.
     */
    public static LocationSubscriptionManager createInstance(@NonNull Context context, @NonNull Handler handler) {
        return new LocationSubscriptionManager(context.getApplicationContext(), handler);
    }

    /**
     * Broadcast receiver for location updates.
     */
    public final class LocationUpdateReceiver extends BroadcastReceiver {
        private LocationUpdateReceiver() {
        }

        /**
         * Receive ACTION_LOCATION_UPDATED_BROADCAST Broadcasts for location updates.
         * @param context application context.
         * @param intent broadcast intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the location update action is handled; any other action is ignored.
            if (ACTION_LOCATION_UPDATED_BROADCAST.equals(action)) {
                final Bundle bundle = intent.getExtras();
                // Broadcasts without extras are ignored, so listeners are not called with an empty
                // list.
                if (bundle != null) {
                    // Decoding and listener calls run in a later message on mHandler, after
                    // onReceive has returned.
                    mHandler.post(() -> {
                        LocationList locations = new LocationList(bundle);
                        notifyListeners(locations);
                    });

                }
            }
        }
    }

    /**
     * Notify Listeners of subscribed Locations.
     * @param locations LocationList
     */
    public void notifyListeners(@NonNull LocationList locations) {
        // Listeners are copied under the lock and called outside it. This lets a listener register
        // or unregister from its own callback without a ConcurrentModificationException.
        LocationListener[] arrayCopy;
        synchronized (mListeners) {
            int count = mListeners.size();
            if (count > 0) {
                arrayCopy = mListeners.toArray(new LocationListener[count]);
            } else {
                arrayCopy = null;
            }
        }
        if (null != arrayCopy) {
            for (LocationListener listener : arrayCopy) {
                // A listener that throws is logged, and the remaining listeners are still called.
                try {
                    listener.onLocationsUpdate(locations);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Unhandled exception in onLocation", ex);
                }
            }
        }
    }

    /**
     * Subscribe to Location updates.
     * @param listener LocationListener.
     */
    @AnyThread
    public void register(@NonNull LocationListener listener) {
        synchronized (mListeners) {
            // Checked before adding, so only the first listener starts the subscription. A
            // listener that is already registered is not added twice.
            boolean start = mListeners.isEmpty();
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
            if (start) {
                // Runs under the lock, so a concurrent unregister cannot stop the subscription
                // while it is starting.
                startLocationSubscription();
            }
        }
    }

    /**
     * Unsubscribe Location updates.
     * @param listener LocationListener.
     */
    @AnyThread
    public void unregister(@NonNull LocationListener listener) {
        synchronized (mListeners) {
            // Removing an unknown listener while the list is empty still sends the stop request.
            // The unregister failure that follows is ignored.
            mListeners.remove(listener);
            if (mListeners.isEmpty()) {
                stopLocationSubscription();
            }
        }
    }

    /**
     * Sends a Broadcast Intent with updated locations to the given users.
     * @param locations LocationList.
     * @param users users to send the broadcast to.
     */
    @RequiresPermission("android.permission.INTERACT_ACROSS_USERS")
    public void sendLocationUpdatedBroadcastToUsers(@NonNull LocationList locations, @NonNull List<UserHandle> users) {
        Intent intent = new Intent(ACTION_LOCATION_UPDATED_BROADCAST);
        // The intent is built once and reused for every user. An empty user list sends nothing.
        intent.putExtras(locations.toBundle());
        for(UserHandle user : users) {
            // Only receivers holding ACCESS_LOCATIONS_PERMISSION get the broadcast.
            mContext.sendBroadcastAsUser(intent, user, ACCESS_LOCATIONS_PERMISSION);
        }
    }

    /**
     * Subscribe to locations sounding over broadcast Intents.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void startLocationSubscription() {
        // Subscribe for location update Broadcasts.
        IntentFilter intentFilter = new IntentFilter(ACTION_LOCATION_UPDATED_BROADCAST);
        // From API 33 the exported flag is given explicitly. It is exported so broadcasts from the
        // location manager package can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only senders holding BROADCAST_LOCATION_UPDATED_PERMISSION can deliver here, and
            // onReceive runs on mHandler.
            mContext.registerReceiver(mReceiver, intentFilter, BROADCAST_LOCATION_UPDATED_PERMISSION, mHandler, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, intentFilter, BROADCAST_LOCATION_UPDATED_PERMISSION, mHandler);
        }
        // Request that location manager start sending Location broadcasts.
        Intent intent = GetLocationUpdatesRequest.createIntent(true, mContext.getPackageName());
        // The receiver is registered before updates are requested, so the first update is not
        // missed.
        mContext.sendBroadcast(intent, LocationManager.BROADCAST_LOCATION_REQUEST_PERMISSION);
    }

    /**
     * Unsubscribe from locations sounding over Broadcast Intent.
     */
    private void stopLocationSubscription() {
        // Request that location manager stop sending Location broadcasts.
        try {
            Intent intent = GetLocationUpdatesRequest.createIntent(false, mContext.getPackageName());
            // The stop request goes out before the receiver is removed.
            mContext.sendBroadcast(intent, LocationManager.BROADCAST_LOCATION_REQUEST_PERMISSION);
            // Throws IllegalArgumentException if the receiver is not registered. That case is
            // ignored, so a repeated stop is harmless.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignore) {
        }
    }
}
