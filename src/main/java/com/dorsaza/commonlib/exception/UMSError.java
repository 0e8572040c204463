/*
 * Base error value holding an optional message; it is not a Throwable, so it is returned or passed
 * around rather than thrown.
 */
package com.dorsaza.commonlib.exception;

public class UMSError {

    public final String message;

    public UMSError() {

        message = null;
    }

    public String getMessage() {

        return message;
    }

    /**
     * Final, so subclasses keep this form; it uses the raw message field, not getMessage, so
     * CodedError's code is not shown.
     */
    public final String toString() {
        return "UMSError: " + message;
    }

    public UMSError(String msg) {

        message = msg;
    }

}
