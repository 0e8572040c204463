package com.zenvovo.imda.sdk.common;

/**
 * Outcome of a request to the Mobile Desktop Agent.
 */
public enum MdaSdkResult {
    success(0L),
    failure(1L),
    asyncHandling(2L),
    canceled(3L);

    private final long id;

    MdaSdkResult(long id) {
        this.id = id;
    }

    public final long getId() {
        return this.id;
    }
}
