package com.ralvenex.myco.movement;

import androidx.annotation.NonNull;

/**
 * Receives man-down and man-up events from the device and queues them on the detection handler.
 */
final class ManDownBinder extends IManDownClient.Stub {
    private static final Logger LOG = new Logger("ManDown");

    private final MovementDetectionHandler mDetectionHandler;

    public ManDownBinder(@NonNull final MovementDetectionHandler handler) {
        mDetectionHandler = handler;
    }

    @Override
    public boolean onManDown() {
        LOG.d("Man-Down detected!");
        return mDetectionHandler.queueManDownDetected();
    }

    @Override
    public boolean onManUp() {
        LOG.d("Man-Up detected!");
        return mDetectionHandler.queueManUpDetected();
    }
}
