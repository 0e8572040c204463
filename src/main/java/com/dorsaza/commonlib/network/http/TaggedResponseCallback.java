/*
 * Forwards OkHttp completions for HttpClient.postWithParamsCallback to the client's static
 * handlers. Failures go to notifyFailure and responses to handleResponse, which decodes using the
 * callback's holder class and removes the call from pendingCalls. The three mode branches make
 * identical calls.
 */
package com.dorsaza.commonlib.network.http;

import app.callbacks.ObjectCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public final class TaggedResponseCallback implements Callback {

    public TaggedResponseCallback(HttpClient holder, ObjectCallback callback, int mode) {
        super();

        this.mode = mode;
        this.client = holder;
        this.callback = callback;
    }

    @Override
    public final void onFailure(final Call call, final IOException ex) {
        // Modes 0, 1 and any other value all call notifyFailure with the same arguments.
        switch (this.mode) {
            case 0:
                HttpClient.notifyFailure(this.client, call, ex, this.callback);
                return;

            case 1:
                HttpClient.notifyFailure(this.client, call, ex, this.callback);
                return;

            default:
                HttpClient.notifyFailure(this.client, call, ex, this.callback);
        }
    }

    @Override
    public final void onResponse(final Call call, final Response response) {
        // Every branch calls handleResponse, so a non-2xx status still reaches the callback as a
        // CodedError carrying the code.
        switch (this.mode) {
            case 0:
                HttpClient.handleResponse(this.client, call, response, this.callback);
                return;

            case 1:
                HttpClient.handleResponse(this.client, call, response, this.callback);
                return;

            default:
                HttpClient.handleResponse(this.client, call, response, this.callback);
        }
    }

    /**
     * Kept only to choose a branch; all branches behave the same.
     */
    public final int mode;
    public final HttpClient client;
    public final ObjectCallback callback;
}
