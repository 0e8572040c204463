package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Locale;

/**
 * Represents an IR beacon that was seen by a Hider.
 *
 */
public class IrLocation extends LocationBeacon {

    @VisibleForTesting
    static final String EXTRA_ZONE_LOCATION = "com.ralvenex.myco.location.extra.ZONE_LOCATION";

    @VisibleForTesting
    static final String EXTRA_IS_LOST = "com.ralvenex.myco.location.extra.IS_LOST";

    private static final int NO_ZONE_LOCATION   = 0; // Only valid timeout values are [1-60]

    /**
     * Zero means a fixed location; 1 to 60 minutes makes this a zone location.
     */
    private int mZoneUpdateTimeMinutes;
    private boolean mIsLost;

    /**
     * Constructor.
     * @param locationId Infrared Location ID.
     * @param lastSeen Duration since this location was last seen in milliseconds.
     * @param sequenceNumber Sequence number of the received frame (per physical IR transmitter).
     */
    public IrLocation(int locationId, long lastSeen, int sequenceNumber) {
        super(locationId, lastSeen, sequenceNumber);
        mIsLost = false;
        mZoneUpdateTimeMinutes = NO_ZONE_LOCATION;
    }

    /**
     * Unparcels IrLocation instances from a Bundle.
     * @param bundle Bundle containing the data members of the IrLocation.
     */
    public IrLocation(@NonNull Bundle bundle) {
        super(bundle);
        // Missing keys give a fixed, not-lost location.
        mZoneUpdateTimeMinutes = bundle.getInt(EXTRA_ZONE_LOCATION, NO_ZONE_LOCATION);
        mIsLost = bundle.getBoolean(EXTRA_IS_LOST, false);
    }

    /**
     * Zone update time in minutes.
     * @return update time in minutes [1-60], or 0 if not a zone location or the beacon is lost.
     */
    public int getZoneUpdateTime() {
        // A lost beacon reports 0 here, but the stored zone time is kept, and it comes back when
        // the lost flag is cleared.
        if (mIsLost) return NO_ZONE_LOCATION;
        return mZoneUpdateTimeMinutes;
    }

    /**
     * True if the beacon is lost.
     * @return true if the beacon is lost.
     */
    public boolean isLost() {
        return mIsLost;
    }

    /**
     * True if this is a zone location and not a fixed location. Nonzero Tx frames count for zone location time.
     * @return true if this is a zone location and not a fixed location.
     */
    public boolean isZoneLocation() {
        // Ignores the lost flag, so a lost zone beacon still counts as a zone location.
        return (mZoneUpdateTimeMinutes > NO_ZONE_LOCATION);
    }

    /**
     * Sets whether the beacon is lost.
     * @param setLost set true if the beacon is lost.
     */
    public void setIsLost(boolean setLost) {
        mIsLost = setLost;
    }

    /**
     * Sets the zone update time.
     * @param zoneTime time in minutes;  zero if not a zone location.
     */
    public void setZoneLocation(@IntRange(from = 1, to = 60) int zoneTime) {
        // The range is only a lint check; the value is stored as given, and 0 turns this back into
        // a fixed location.
        mZoneUpdateTimeMinutes = zoneTime;
    }

    /**
     * Parcels the Object into a Bundle.
     * @return bundle
     */
    @Override
    @NonNull
    public Bundle toBundle() {
        final Bundle bundle = super.toBundle();
        // Writes the stored zone time rather than getZoneUpdateTime, so a lost beacon keeps its
        // zone time across a bundle round trip.
        bundle.putInt(EXTRA_ZONE_LOCATION, mZoneUpdateTimeMinutes);
        bundle.putBoolean(EXTRA_IS_LOST, mIsLost);
        return bundle;
    }

    /**
     * @return LocationType.
     */
    @Override
    public int getType() {
        return LocationType.IR_LOCATION;
    }

    @Override
    @NonNull
    public String toString() {
        final StringBuilder builder = new StringBuilder("IrLocation ID=");
        // Four hex digits, e.g. ID 255 prints as 0x00FF.
        builder.append(String.format(Locale.US, "0x%04X", getLocationId()));
        builder.append(" Zone=").append(isZoneLocation() ? "yes" : "no");
        if (isZoneLocation()) {
            // For a lost zone beacon this prints Timeout=0, because getZoneUpdateTime hides the
            // stored value.
            builder.append(" Timeout=").append(getZoneUpdateTime());
        }
        builder.append(" Lost=").append(mIsLost ? "yes" : "no");
        builder.append(super.toString());
        return builder.toString();
    }
}
