package com.ralvenex.myco.movement;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 *  Client must implement this listener and declare it in a meta-data with MovementDetectionService.MOVEMENT_LISTENER_KEY name.
 *
 */
public interface MovementListener {

    /**
     * Notify the client that there is a man-up event.
     * @param aContext a non-null {@link Context} to be used to access client resources
     */
    void onManUp(@NonNull Context aContext);

    /**
     * Notify the client that there is a man-down event.
     * Client should "soft" lock the device, client should notify the user that there is a possible danger condition
     * @param aContext a non-null {@link Context} to be used to access client resources
     */
    void onManDown(@NonNull Context aContext);

    /**
     * Notify the client that the device is moving again.
     * When this is signaled "soft" locks should be removed.
     * @param aContext a non-null {@link Context} to be used to access client resources
     */
    void onMovement(@NonNull Context aContext);

    /**
     * Notify the client that there is the device is not moving anymore.
     * Client should "soft" lock the device, client should notify the user that there is a possible danger condition
     * @param aContext a non-null {@link Context} to be used to access client resources
     */
    void onNoMovement(@NonNull Context aContext);
}
