package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Represents a DECT-ULE Location.
 *
 */
public class DectLocation extends LocationBeacon {

    /**
     * Constructor.
     * @param locationId DECT ID of Location.
     * @param lastSeen duration since this location was last seen in milliseconds.
     * @param sequenceNumber frame sequence number.
     */
    public DectLocation(int locationId, long lastSeen, int sequenceNumber) {
        super(locationId, lastSeen, sequenceNumber);
    }

    /**
     * Unparcels DectLocation instances from a Bundle.
     * @param bundle Bundle containing the data members of the DectLocation.
     */
    public DectLocation(@NonNull Bundle bundle) {
        super(bundle);
    }

    @Override
    public int getType() {
        // Written into every bundle by Location.toBundle; LocationList relies on it to rebuild a
        // DectLocation.
        return LocationType.DECT_LOCATION;
    }

    @Override
    @NonNull
    public String toString() {
        // The ID is printed in decimal here, while IrLocation prints its ID in hex.
        return "DectLocation ID=" + getLocationId() + super.toString();
    }
}
