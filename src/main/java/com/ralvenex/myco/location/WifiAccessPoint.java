package com.ralvenex.myco.location;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Represents an Wi-Fi Access Point, or Base Station seen by a beacon.
 *
 */
public class WifiAccessPoint extends BaseStationLocation {

    private static final String EXTRA_RSSI = "com.ralvenex.myco.location.extra.RSSI";

    /**
     * Placeholder BSSID for a null or absent id, so these constructors never store a null id.
     */
    static final String NULL_LOCATION_VALUE = "00:00:00:00:00:00";
    /**
     * -127 dBm marks an RSSI that was never set.
     */
    private static final int INVALID_RSSI = -127;
    private static final int INVALID_TIME = -1;
    private static final int INVALID_SEQUENCE_NUMBER = 0;

    /**
     * Wi-Fi RSSI value in dBm. -127 indicates an invalid RSSI.
     */
    private int mRssi; // dBm

    /**
     * Constructs an access point with invalid id, time and sequence number.
     */
    public WifiAccessPoint() {
        // Time -1 and sequence 0 mark an empty entry.
        this(NULL_LOCATION_VALUE, INVALID_TIME, INVALID_SEQUENCE_NUMBER);
    }

    /**
     * Constructor.
     * @param bssid Wi-Fi Access Point bssid.
     * @param lastSeen duration since the Access Point's beacon was last seen.
     * @param sequenceNumber Sequence number of the received frame (per Access Point)
     */
    public WifiAccessPoint(String bssid, long lastSeen, int sequenceNumber) {
        // A null BSSID is replaced by the placeholder before it reaches the base class.
        super(bssid == null ? NULL_LOCATION_VALUE : bssid, lastSeen, sequenceNumber);
        mRssi = INVALID_RSSI;
    }

    /**
     * Wi-Fi Access Point Beacon Received Signal Strength Indication (RSSI) (dBm).
     * @return RSSI in dBm.
     */
    public int getRssi() {
        return mRssi;
    }

    /**
     * Wi-Fi Access Point Beacon Received Signal Strength Indication (RSSI) (dBm).
     * @param rssi the WiFi access point beacon's RSSI
     * @return This {@link WifiAccessPoint} Object - allowing for fluent Object construction.
     */
    public WifiAccessPoint setRssi(int rssi) {
        mRssi = rssi;
        // Returns this for chaining, e.g. new WifiAccessPoint(bssid, 0, 1).setRssi(-60).
        return this;
    }

    /**
     * Unparsels WifiAccessPoint instances from a Bundle.
     * @param bundle Bundle containing the data members of the WifiAccessPoint.
     */
    public WifiAccessPoint(@NonNull Bundle bundle) {
        super(bundle);
        // A missing RSSI key reads as 0, not as INVALID_RSSI.
        mRssi = bundle.getInt(EXTRA_RSSI);
    }

    /**
     * @return LocationType.
     */
    @Override
    public int getType() {
        return LocationType.WIFI_ACCESS_POINT;
    }

    /**
     * Parcels the Object into a Bundle.
     * @return bundle
     */
    @Override
    @NonNull
    public Bundle toBundle() {
        final Bundle bundle = super.toBundle();
        bundle.putInt(EXTRA_RSSI, mRssi);
        return bundle;
    }

    @Override
    @NonNull
    public String toString() {
        return "WifiAccessPoint BSSID=" + getId() + " RSSI=" + mRssi + super.toString();
    }
}
