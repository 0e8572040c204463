/*
 * Shared message-only error values for common connection, authorization and video playback
 * failures.
 */
package com.dorsaza.commonlib.exception;

public final class StandardError extends UMSError {

    // generic finals
    public static final StandardError HOST_NOT_FOUND = new StandardError("Host server not found");
    /**
     * Each constant is a single shared instance, while the public constructor lets callers build
     * further errors with their own messages.
     */
    public static final StandardError CONNECTION_FAILED = new StandardError("Unable to connect with host server");
    public static final StandardError AUTHORIZATION_FAILED = new StandardError("Authorization fail");
    public static final StandardError CONNECTION_DROPPED = new StandardError("Connection dropped");
    public static final StandardError VIDEO_REPRODUCTION_FAILED = new StandardError("Unable to reproduce the video");

    public StandardError(String msg) {
        super(msg);
    }
}
