/*
 * Error value carrying a numeric code and a detail string beside the message inherited from
 * UMSError.
 */
package com.dorsaza.commonlib.exception;

public final class CodedError extends UMSError {

	public final int code;
    public final String detail;

    public CodedError(String message, int v, String _detail ) {

    	super(message);
        code = v;
        detail = _detail;
    }

    @Override
    public final String getMessage() {

        // The code is bracketed in front: code 404 with message "x" gives "[404] x"; detail is not
        // included.
        return "[" + code + "] " + message;
    }
}
