package com.ralvenex.uniteidentityprovider.models;

/**
 * Model that holds the information about the user's availability status.
 */
public class AvailabilityStatusInformation {
    public static final int ONLINE = 0;
    public static final int BUSY = 1;
    /**
     * No constant has value 2, so the valid set is 0, 1, 3 and 4, as listed on the field below.
     */
    public static final int DND = 3;
    public static final int OFFLINE = 4;

    /**
     * Availability status.
     * Possible types: [0, 1, 3, 4]
     */
    private Integer availability;

    /**
     * time of availability status change.
     */
    private Long availabilityTime;

    /**
     * if it is allowed to chat.
     */
    private Boolean allowChats;

    /**
     * @return if it is allowed to chat.
     */
    public Boolean getAllowChats() {
        // All getters here return boxed values that are null until the matching setter is called.
        return allowChats;
    }

    /**
     * @return availability status.
     */
    public Integer getAvailability() {
        return availability;
    }

    /**
     * @return time of availability status change.
     */
    public Long getAvailabilityTime() {
        return availabilityTime;
    }

    /**
     * sets if it is allowed to chat.
     * @param allowChats
     */
    public void setAllowChats(Boolean allowChats) {
        this.allowChats = allowChats;
    }

    /**
     * sets the user`s availability status.
     * @param availability
     */
    public void setAvailability(Integer availability) {
        this.availability = availability;
    }

    /**
     * sets time of availability status change.
     * @param availabilityTime
     */
    public void setAvailabilityTime(Long availabilityTime) {
        this.availabilityTime = availabilityTime;
    }
}
