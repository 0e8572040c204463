package com.ralvenex.uniteidentityprovider;

import com.ralvenex.uniteidentityprovider.models.AvailabilityStatusInformation;

/**
 * This interface provide methods to be informed about the change of the user's availability status.
 */
public interface AvailabilityCallbackInterface {
    /**
     * Callback when the user's availability status has been changed.
     *
     * @param availabilityStatusInformation The user's availability status information
     */
    void getAvailabilityStatus(AvailabilityStatusInformation availabilityStatusInformation);
}
