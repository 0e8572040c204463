/*
 * Converts a list of locations to and from a Bundle that holds one nested Bundle per location
 * under a single key. toBundle asks each element to produce its own Bundle, which also records its
 * type, and the Bundle constructor reads that type back to pick the subclass constructor that
 * rebuilds each entry, keeping the original order.
 */
package com.ralvenex.myco.location;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A subclass of ArrayList&lt;{@link Location}&gt; representing a collection of Locations.
 *
 */
public class LocationList extends ArrayList<Location> {

    private static final String EXTRA_LOCATION_LIST = "com.ralvenex.myco.location.extra.LOCATION_LIST";

    /**
     * Constructor.
     */
    public LocationList() {
        super();
    }

    /**
     * Parcels the LocationList into a Bundle.
     * @return Bundle.
     */
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        final ArrayList<Bundle> locationBundles =  new ArrayList<>();
        Iterator<Location> iterator = iterator();
        while (iterator.hasNext()) {
            // Each element's Bundle carries its type int, written by Location.toBundle, which the
            // Bundle constructor needs to rebuild it.
            locationBundles.add(iterator.next().toBundle());
        }
        bundle.putParcelableArrayList(EXTRA_LOCATION_LIST, locationBundles);
        return bundle;
    }

    /**
     * Unparcels Location instances from a Bundle.
     * @param bundle Bundle containing the data members of the LocationList.
     */
    public LocationList(Bundle bundle) {
        super();
        final ArrayList<Bundle> locationBundles = bundle.getParcelableArrayList(EXTRA_LOCATION_LIST);
        // A Bundle without the list key yields an empty list instead of failing.
        if (null != locationBundles) {
            Iterator<Bundle> iterator = locationBundles.iterator();
            while (iterator.hasNext()) {
                Bundle locationBundle = iterator.next();
                // A missing type reads as 0, and 0 or any unknown type matches no case, so that
                // entry is silently dropped; a new Location subclass needs its own case here to
                // survive a round trip.
                switch (Location.getType(locationBundle)) {
                    case Location.LocationType.IR_LOCATION:
                        add(new IrLocation(locationBundle));
                        break;
                    case Location.LocationType.DECT_LOCATION:
                        add(new DectLocation(locationBundle));
                        break;
                    case Location.LocationType.DECT_BASE_STATION:
                        add(new DectBaseStation(locationBundle));
                        break;
                    case Location.LocationType.WIFI_ACCESS_POINT:
                        add(new WifiAccessPoint(locationBundle));
                        break;
                }
            }

        }
    }
}
