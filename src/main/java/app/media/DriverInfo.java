/*
 * Stores driver fields set through plain setters, and the constructor's mode only decides how
 * toString formats them.
 */
package app.media;

import app.archive.Logger2;

/**
 * Holds a driver id and name.
 */
public final class DriverInfo {

    public String driverId;
    public String driverName;
    public String name;

    public final int mode;

    /**
     * Null or empty input is logged at debug level and returns early; otherwise Integer.parseInt
     * runs, and a non-numeric value such as "12a" has its NumberFormatException printed. Nothing
     * is stored or returned.
     */
    public static void validateDriverId(String value) {
        if (value == null || value.isEmpty()) {
            Logger2.debug("h", "setDriverIdFromString: value supplied is null or invalid");
            return;
        }

        try {
            Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DriverInfo(int mode) {
        this.mode = mode;
    }

    public void setDriverId(String value) {
        this.driverId = value;
    }

    public void setDriverName(String value) {
        this.driverName = value;
    }

    @Override
    public String toString() {
        switch (mode) {
            // Prints driverName under the key name, so with driverId "7" and no name set this
            // gives h: {driverId: 7, name: null}; other modes use Object's default text.
            case 1: return "h" + ": {driverId: " + driverId + ", name: " + driverName + "}";
            default: return super.toString();
        }
    }
}
