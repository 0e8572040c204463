/*
 * Adapts an OkHttp Callback to HttpClient's static completion handlers. Every mode sends failures
 * to notifyFailure and responses to handleResponse. Either way the call leaves the client's
 * pendingCalls, and the callback's holder must be the Class to decode into.
 */
package com.dorsaza.commonlib.network.http;

import app.callbacks.ObjectCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public final class ResponseCallback implements Callback {

    public ResponseCallback(HttpClient holder, ObjectCallback callback, int mode) {
        super();
        this.mode = mode;
        this.client = holder;
        this.callback = callback;
    }

    @Override
    public final void onFailure(final Call call, final IOException ex) {
        // Case 0 and the default branch make the same call, so the value of mode does not change
        // the outcome.
        switch (this.mode) {
            case 0:
                HttpClient.notifyFailure(this.client, call, ex, this.callback);
                return;
                
            default:
                HttpClient.notifyFailure(this.client, call, ex, this.callback);
        }
    }

    @Override
    public final void onResponse(final Call call, final Response response) {
        switch (this.mode) {
            case 0:
                HttpClient.handleResponse(this.client, call, response, this.callback);
                return;
                
            default:
                HttpClient.handleResponse(this.client, call, response, this.callback);
        }
    }

    /**
     * Stored as given; no value changes how the callback behaves.
     */
    public final int mode;
    public final HttpClient client;
    public final ObjectCallback callback;

}
