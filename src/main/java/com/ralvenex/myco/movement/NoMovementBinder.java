/*
 * Receives movement and no-movement callbacks through the INoMovementClient stub and queues each
 * one on the detection handler, returning the handler's boolean result to the remote caller.
 */
package com.ralvenex.myco.movement;

import androidx.annotation.NonNull;

final class NoMovementBinder extends INoMovementClient.Stub {
    private static final Logger LOG = new Logger("NoMovement");

    private final MovementDetectionHandler mDetectionHandler;

    public NoMovementBinder(@NonNull final MovementDetectionHandler handler) {
        mDetectionHandler = handler;
    }

    @Override
    public boolean onMovement() {
        LOG.d("Movement detected!");
        return mDetectionHandler.queueMovementDetected();
    }

    @Override
    public boolean onNoMovement() {
        LOG.d("No-Movement detected!");
        return mDetectionHandler.queueNoMovementDetected();
    }
}
