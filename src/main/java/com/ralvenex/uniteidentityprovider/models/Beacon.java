/*
 * Plain mutable record of a beacon's UUID, its id, an int time value and a special-location flag,
 * with a toString that prints all four fields.
 */
package com.ralvenex.uniteidentityprovider.models;

/**
 * Model that represents a beacon.
 */
public class Beacon {

    private String UUID;

    private String id;

    private int time;

    private boolean isSpecialLocation;

    /**
     * All four values are stored as given, with no validation of the UUID text.
     */
    public Beacon(String UUID, String id, int time, boolean isSpecialLocation) {
        this.UUID = UUID;
        this.id = id;
        this.time = time;
        this.isSpecialLocation = isSpecialLocation;
    }

    public String getId() {
        return id;
    }

    public int getTime() {
        return time;
    }

    public String getUUID() {
        return UUID;
    }

    public boolean isSpecialLocation() {
        return isSpecialLocation;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSpecialLocation(boolean specialLocation) {
        isSpecialLocation = specialLocation;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and nulls print as null, for example
        // Beacon{UUID='u', id='7', time=5, isSpecialLocation=false}.
        return "Beacon{" +
                "UUID='" + UUID + '\'' +
                ", id='" + id + '\'' +
                ", time=" + time +
                ", isSpecialLocation=" + isSpecialLocation +
                '}';
    }
}
