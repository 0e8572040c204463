package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Represents an DECT ULE Base Station seen by a beacon.
 *
 */
public class DectBaseStation extends BaseStationLocation {

    /**
     * Constructor.
     * @param id PARI. The unique PARI value of the ULE Base Station.
     * @param lastSeen Duration since this was last seen in milliseconds.
     * @param sequenceNumber Frame sequence number.
     */
    public DectBaseStation(String id, long lastSeen, int sequenceNumber) {
        super(id, lastSeen, sequenceNumber);
    }

    /**
     * Unparcels DectBaseStation instances from a Bundle.
     * @param bundle Bundle containing the data members of the DectBaseStation.
     */
    public DectBaseStation(@NonNull Bundle bundle) {
        super(bundle);
    }

    /**
     * @return LocationType.
     */
    @Override
    public int getType() {
        // LocationList switches on this value to rebuild a DectBaseStation, so it must stay
        // distinct from the other types.
        return LocationType.DECT_BASE_STATION;
    }

    @Override
    @NonNull
    public String toString() {
        // The base string starts with a space, so the parts join without an extra separator.
        return "DectBaseStation PARI=" + getId() + super.toString();
    }
}
