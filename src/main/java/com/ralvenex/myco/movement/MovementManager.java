package com.ralvenex.myco.movement;

/**
 * Man-down and no-movement detection of the device: switch each on or off and read its state.
 */
public interface MovementManager {
    boolean disableManDown();

    boolean disableNoMovement();

    boolean enableManDown();

    boolean enableNoMovement();

    int getManDownDetectionTimeout() throws ConnectionLostException;

    int getNoMovementDetectionTimeout() throws ConnectionLostException;

    boolean isManDownEnabled() throws ConnectionLostException;

    boolean isManDownTriggered() throws ConnectionLostException;

    boolean isNoMovementEnabled() throws ConnectionLostException;

    boolean isNoMovementTriggered() throws ConnectionLostException;
}
