package com.dorsaza.commonlib.network.http;

import app.callbacks.ObjectCallback;

import http.A_2;

import app.callbacks3.o_2;

import java.io.IOException;

/**
 * Same routing as TaggedResponseCallback; mode has no effect on the outcome.
 */
public final class ResponseCallback implements f8.d_2 {

    public ResponseCallback(HttpClient holder, ObjectCallback callback, int mode) {
        super();
        this.mode = mode;
        this.client = holder;
        this.callback = callback;
    }

    /**
     * An I/O failure reaches the callback as code -999, and the call leaves pendingCalls.
     */
    @Override
    public final void f(final o_2 call, final IOException ex) {
        switch (this.mode) {
            case 0:
                HttpClient.notifyFailure(this.client, call, ex, this.callback);
                return;
                
            default:
                HttpClient.notifyFailure(this.client, call, ex, this.callback);
        }
    }

    /**
     * Both successful and failed responses are handled by handleResponse.
     */
    @Override
    public final void g(final o_2 call, final A_2 response) {
        switch (this.mode) {
            case 0:
                HttpClient.handleResponse(this.client, call, response, this.callback);
                return;
                
            default:
                HttpClient.handleResponse(this.client, call, response, this.callback);
        }
    }

    public final int mode;
    public final HttpClient client;
    public final ObjectCallback callback;

}
