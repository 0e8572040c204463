package com.ralvenex.myco.movement;

/**
 * Thrown when the movement detection service of the device cannot be reached.
 */
public class ConnectionLostException extends Exception {

    public ConnectionLostException(String message) {
        super(message);
    }
}
