package app.http;

import app.callbacks3.NetworkRequest;
import http.HttpRequest;

import java.io.IOException;

/**
 * onFailure receives both the request and the IOException that ended it.
 */
public interface Exchange
{
    void release();

    void cancel();

    void onFailure(final NetworkRequest request, final IOException ex);

    HttpRequest getRequest();
}
