package app.position.ir;

import com.ralvenex.myco.location.LocationSubscriptionManager;

/**
 * LocationSubscriptionSource uses the LocationSubscriptionManager to get location changes and inform the PositionModule
 */
public final class LocationSubscriptionSource extends PositionSource {
    /**
     * The subscription manager delivering location updates.
     */
    public LocationSubscriptionManager subscriptionManager = null;
    public LocationUpdateListener listener = null;

    public LocationSubscriptionSource() {
    }

    /**
     * Stop listening to LocationList updates
     */
    @Override
    public void stop() {
        // After the first call the manager is gone, so later calls to stop or release do nothing.
        if (null == subscriptionManager) {
            return;
        }
        // Unlike IrPositionSource, there is no capability check before unregistering.
        subscriptionManager.unregister(listener);
        subscriptionManager = null;
    }

    /**
     * Same as stop()
     */
    @Override
    public void release() {
        stop();
    }

} // class LocationSubscriptionSource
