/*
 * Receives location list updates, picks one location and reports it with its lost and zone flags
 * to the owner's PositionModule under the owner's source id.
 */
package app.position.ir;

import com.ralvenex.myco.location.IrLocation;
import com.ralvenex.myco.location.Location;
import com.ralvenex.myco.location.LocationList;
import com.ralvenex.myco.location.LocationListener;
import com.dorsaza.app.digistatmobile.modules.position.PositionModule;

/*
    Callback forwarder binding the LocationSubscriptionSource to the LocationListener
 */
public final class LocationUpdateListener implements LocationListener {
    public final LocationSubscriptionSource owner;

    public LocationUpdateListener(LocationSubscriptionSource theOwner) {
        owner = theOwner;
    }

    @Override
    public void onLocationsUpdate(LocationList locations) {
        // Pick the location of type 1 with the smallest last-seen time
        long last = Long.MAX_VALUE;
        IrLocation loc = null;
        for (Location l : locations) {
            if (1 != l.getType()) {
                continue;
            }
            // The strict comparison keeps the earliest-listed location on a tie.
            if (l.getLastSeenTime() >= last) {
                continue;
            }
            last = l.getLastSeenTime();
            // Assumes every type 1 location is an IrLocation; another class would throw
            // ClassCastException.
            loc = (IrLocation) l;
        }

        PositionModule module = owner.positionModule;
        // Nothing is reported when no type 1 location arrived or no module is set.
        if ((module != null) && (null != loc)) {
            String locationId = String.valueOf(loc.getLocationId());
            int sourceId = owner.sourceId;
            loc.getLastSeenTime();
            module.reportPosition(locationId, sourceId, loc.isLost(), loc.isZoneLocation());
        }
    }

} // class LocationUpdateListener
