package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Represents an access point, or base-station that was seen by a beacon.
 *
 */
public abstract class BaseStationLocation extends Location {

    /**
     * toBundle and the Bundle constructor both use this key, so they must stay the same for the id
     * to survive a round trip.
     */
    private static final String EXTRA_ID = "com.ralvenex.myco.location.extra.ID"; // BSSID, PARI etc.

    /**
     * Access Point identifier, e.g. Wi-Fi BSSID or DECT ULE Base Station PARI.
     */
    private final String mId;

    /**
     * Constructor.
     * @param id the access point's id.
     * @param lastSeen duration since this location was last seen in milliseconds.
     * @param sequenceNumber frame sequence number.
     */
    public BaseStationLocation(String id, long lastSeen, int sequenceNumber) {
        super(lastSeen, sequenceNumber);
        mId = id;
    }

    /**
     * Access point identifier e.g. Wi-Fi BSSID or DECT ULE PARI.
     * @return the access point's id
     */
    public String getId() {
        return mId;
    }

    /**
     * Unparcels BaseStationLocation instances from a Bundle.
     * @param bundle Bundle containing the data members of the BaseStationLocation.
     */
    public BaseStationLocation(@NonNull Bundle bundle) {
        super(bundle);
        // Bundle.getString returns null when the key is absent, so getId can be null after
        // unparceling.
        mId = bundle.getString(EXTRA_ID);
    }

    /**
     * Parcels the Object into a Bundle.
     * @return bundle
     */
    @Override
    @NonNull
    public Bundle toBundle() {
        // Builds on the Location bundle so the type, timing and sequence keys are kept. The id is
        // added on top.
        final Bundle bundle = super.toBundle();
        bundle.putString(EXTRA_ID, mId);
        return bundle;
    }
}
