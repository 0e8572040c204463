package com.ralvenex.myco.ir;

import java.util.Date;

/**
 * One infrared location report: the location code and the time it was last seen.
 */
public final class IrLocation {

    /** Location code that stands for no location. */
    public static final int NO_LOCATION = 0;

    private final int locationCode;
    private final Date lastTimestamp;

    public IrLocation(int locationCode, Date lastTimestamp) {
        this.locationCode = locationCode;
        this.lastTimestamp = lastTimestamp;
    }

    public final int getLocationCode() {
        return this.locationCode;
    }

    public final Date getLastTimestamp() {
        return this.lastTimestamp;
    }

    public final boolean isNoLocation() {
        return this.locationCode == NO_LOCATION;
    }
}
