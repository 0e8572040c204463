package com.zenvovo.imda.sdk.exceptions;

import com.zenvovo.imda.sdk.common.MdaSdkResult;

/**
 * Thrown when a request to the Mobile Desktop Agent cannot be made.
 */
public class MdaSdkException extends Exception {

    private final MdaSdkResult result;

    public MdaSdkException(String message, MdaSdkResult result) {
        super(message);
        this.result = result;
    }

    public final MdaSdkResult getResult() {
        return this.result;
    }
}
