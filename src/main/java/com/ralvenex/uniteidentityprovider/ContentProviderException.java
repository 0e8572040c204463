package com.ralvenex.uniteidentityprovider;

/**
 * Failure of a query to the identity provider's content provider.
 */
public class ContentProviderException extends RuntimeException {

    public ContentProviderException(String message) {
        super(message);
    }
}
