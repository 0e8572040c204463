package com.ralvenex.myco.location;

/**
 * Receives the list of locations the device reports.
 */
public interface LocationListener {

    /**
     * @param locations the current locations.
     */
    void onLocationsUpdate(LocationList locations);
}
