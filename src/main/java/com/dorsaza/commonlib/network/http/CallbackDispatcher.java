package com.dorsaza.commonlib.network.http;

import app.callbacks.ObjectCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands the outcome of an HttpClient request to HttpClient, which decodes it for the callback and
 * removes the call from pendingCalls.
 */
public final class CallbackDispatcher implements Callback {

    public final int mode;
    public final HttpClient client;
    public final ObjectCallback callback;

    public CallbackDispatcher(int mode, HttpClient client, ObjectCallback callback) {
        this.mode = mode;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onFailure(final Call call, final IOException ex) {
        HttpClient.notifyFailure(this.client, call, ex, this.callback);
    }

    @Override
    public final void onResponse(final Call call, final Response response) {
        HttpClient.handleResponse(this.client, call, response, this.callback);
    }
}
