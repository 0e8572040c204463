package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Represents a location beacon e.g. IR or DECT.
 *
 */
public abstract class LocationBeacon extends Location {

    private static final String EXTRA_LOCATION_ID = "com.ralvenex.myco.location.extra.LOCATION_ID";
    private static final String EXTRA_SPECIAL_LOCATION = "com.ralvenex.myco.location.extra.SPECIAL_LOCATION";

    /**
     * Location Id.
     */
    private final int mLocationId;

    /**
     * Indicates when a special Public Safety Location Beacons is present and has defined a location within the organization.
     */
    private boolean mIsSpecialLocation;

    /**
     * Constructor.
     * @param locationId Location ID.
     * @param lastSeen Duration since this location was last seen in milliseconds.
     * @param sequenceNumber Sequence number of the received frame (per physical IR transmitter).
     */
    public LocationBeacon(int locationId, long lastSeen, int sequenceNumber) {
        super(lastSeen, sequenceNumber);
        // The special flag starts false and changes only through setIsSpecialLocation.
        mLocationId = locationId;
    }

     /**
     * Location id.
     * @return Location id.
     */
    public int getLocationId() {
        return mLocationId;
    }

    /**
     * Is this location Special, such as used by Public Safety Location e.g. Emergency Alert (evacuation).
     * @return True if this is a special location.
     */
    public boolean isSpecialLocation() {
        return mIsSpecialLocation;
    }

    /** Indicates when a special Public Safety Location.
     * @param special True when this is a special Public Safety Location, such as Emergency Alert (evacuation). Indicates when a special Public Safety Location Beacons is present and is used to identify a location within the organization.
     * @return This {@link LocationBeacon} Object - allowing for fluent Object construction.
     */
    public LocationBeacon setIsSpecialLocation(boolean special) {
        // Returns this for chaining. The result is typed LocationBeacon, so a cast is needed to
        // get the subclass back.
        mIsSpecialLocation = special;
        return this;
    }

    /**
     * Unparsels LocationBeacon instances from a Bundle.
     * @param bundle Bundle containing the data members of the LocationBeacon.
     */
    public LocationBeacon(@NonNull Bundle bundle) {
        super(bundle);
        // Missing keys read as ID 0 and not special.
        mLocationId = bundle.getInt(EXTRA_LOCATION_ID);
        mIsSpecialLocation = bundle.getBoolean(EXTRA_SPECIAL_LOCATION);
    }

    /**
     * Parcels the Object into a Bundle.
     * @return bundle
     */
    @Override
    @NonNull
    public Bundle toBundle() {
        final Bundle bundle = super.toBundle();
        bundle.putInt(EXTRA_LOCATION_ID, mLocationId);
        bundle.putBoolean(EXTRA_SPECIAL_LOCATION, mIsSpecialLocation);
        return bundle;
    }

    @Override
    @NonNull
    public String toString() {
        // Starts with a space. Subclasses put their name and ID in front, e.g. "DectLocation ID=5
        // SpecialLocation=no SeqNr=...".
        return " SpecialLocation=" + (isSpecialLocation() ? "yes" : "no") + super.toString();
    }
}
