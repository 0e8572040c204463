package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * Base class for location sightings, e.g. IR and DECT beacons, Wi-Fi access points and DECT base stations.
 * Callers can register a {@link LocationListener} to be notified of updates.
 *
 */
public abstract class Location {

    /**
     * Enumeration of LocationType.
     * Receivers of a Locations can test the type to understand what subclass of Location to expect based on the type identifier.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            LocationType.IR_LOCATION,
            LocationType.DECT_LOCATION,
            LocationType.WIFI_ACCESS_POINT,
            LocationType.DECT_BASE_STATION,
    })
    public @interface LocationType {
        // These values travel in bundles and are switched on in LocationList, so sender and
        // receiver must agree on them. Zero is deliberately unused.
        int IR_LOCATION = 1;
        int DECT_LOCATION = 2;
        int WIFI_ACCESS_POINT = 3;
        int DECT_BASE_STATION = 4;
    }

    private static final String EXTRA_LOCATION_TYPE ="com.ralvenex.myco.location.extra.LOCATION_TYPE";
    private static final String EXTRA_LAST_SEEEN_TIME = "com.ralvenex.myco.location.extra.LAST_SEEN_TIME";
    private static final String EXTRA_TIMESTAMP = "com.ralvenex.myco.location.extra.TIMESTAMP";
    private static final String EXTRA_SEQUENCE_NUMBER = "com.ralvenex.myco.location.extra.SEQUENCE_NUMBER";

    /**
     * When this was last seen in milliseconds from now.
     */
    private long mLastSeen; // milliseconds from now

    /**
     * When this Location object was created.
     */
    private Date mTimestamp; // milliseconds GMT

    /**
     * The individual beacon's send-sequence number. A sequence number counter per beacon id.
     */
    private final int mSequenceNumber;

    /**
     * Constructor.
     * @param lastSeen number of milliseconds this location was last seen.
     * @param sequenceNumber frame sequence number.
     */
    public Location(long lastSeen, int sequenceNumber) {
        mLastSeen = lastSeen;
        // Creation time on this side. The Bundle constructor restores the sender's timestamp
        // instead.
        mTimestamp = new Date();
        mSequenceNumber = sequenceNumber;
    }

    /**
     * Gets the type value allowing receivers of a Locations to differentiate between subclasses of Location to expect based on the type identifier.
     * @return type int type value
     */
    public abstract int getType();

    /**
     * When the Location was last seen or heard in milliseconds from now.
     * @return lastSeenTime in milliseconds
     */
    public long getLastSeenTime() {
        return mLastSeen;
    }

    /**
     * Frame sequence number.
     * @return a beacon's send-sequence number.
     */
    public int getSequenceNumber() {
        return  mSequenceNumber;
    }

    /**
     * Timestamp of creation of Location object.
     * @return timestamp as a Date object.
     */
    public Date getTimestamp() {
        return mTimestamp;
    }

    /**
     * Sets the when the Location was last seen or heard in milliseconds from now.
     * @param lastSeen lastSeenTime in milliseconds
     */
    public void setLastSeenTime(long lastSeen) {
        mLastSeen = lastSeen;
    }

    /** Sets a Timestamp for the creation of the Location object.
     * @param timestamp Sets the timestamp.
     */
    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Extracts location's type from a Bundle.
     * @param bundle Bundle containing the data members of the Location.
     * @return location type value.
     */
    public static int getType(@NonNull Bundle bundle) {
        // Returns 0 when the key is missing. That matches no LocationType, so LocationList skips
        // such entries.
        return bundle.getInt(EXTRA_LOCATION_TYPE);
    }

    /**
     * Unparcels Location instances from a Bundle.
     * @param bundle Bundle containing the data members of the Location.
     */
    public Location(@NonNull Bundle bundle) {
        // A missing age reads as Long.MAX_VALUE, so it looks older than any real sighting.
        mLastSeen = bundle.getLong(EXTRA_LAST_SEEEN_TIME, Long.MAX_VALUE);
        // A missing timestamp becomes the epoch, 0 ms.
        mTimestamp = new Date(bundle.getLong(EXTRA_TIMESTAMP, 0));
        mSequenceNumber = bundle.getInt(EXTRA_SEQUENCE_NUMBER, 0);
    }

    /**
     * Parcels the Object into a Bundle.
     * @return bundle
     */
    @NonNull
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        // The base class writes the subclass's type, so every subclass bundle carries the tag
        // LocationList needs.
        bundle.putInt(EXTRA_LOCATION_TYPE, getType());
        bundle.putLong(EXTRA_LAST_SEEEN_TIME, mLastSeen);
        // Requires a non-null timestamp. setTimestamp does not reject null.
        bundle.putLong(EXTRA_TIMESTAMP, mTimestamp.getTime());
        bundle.putInt(EXTRA_SEQUENCE_NUMBER, mSequenceNumber);
        return bundle;
    }

    /**
     * Used for logging.
     * @return Object in the form of a string.
     */
    @NonNull
    @Override
    public String toString() {
        // Starts with a space so subclasses can append it straight after their own fields.
        return " SeqNr=" + mSequenceNumber + " Last=" + mLastSeen + " Timestamp=" + mTimestamp.getTime();
    }
}
