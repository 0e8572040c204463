/*
 * Posts one Collection as JSON to baseUrl plus resource and hands completion to a TaskDispatcher.
 * It has its own static OkHttpClient with the same timeouts as HttpClient. That client is final,
 * so HttpClient.setBasicAuth does not affect it. Build failures are only logged, and the callback
 * is not told.
 */
package com.dorsaza.commonlib.network.http;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import app.archive.Logger2;

import app.collections.JsonTypeFactory;

import app.ui.dispatch.TaskDispatcher;

import com.dorsaza.commonlib.analytics.model.Collection;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A simple JSON Post Request Client
 */
public final class JsonPostClient {

    public JsonPostClient(String baseUrl) {
        final Moshi.Builder moshiBuilder = new Moshi.Builder();
        moshiBuilder.add(new Client.NumberAdapter());
        moshiBuilder.add(new JsonTypeFactory(6));
        moshi = moshiBuilder.build();
        this.baseUrl = baseUrl;
    }

    /**
     * SendMessage a POST request asynchronously to the server
     *
     * @param resource the relative URI of the portal endpoint
     * @param data     the object to send
     * @param callback the callback to notify on completion
     */
    public final void post(String resource, Collection data, final TaskDispatcher callback) {
        try {
            // A null data throws NullPointerException here; it is caught below and only logged.
            Class clazz = data.getClass();
            final String json = this.moshi.adapter(clazz, Util.NO_ANNOTATIONS).toJson(data);
            RequestBody body = RequestBody.create(json, JsonPostClient.JSON_TYPE);

            // Build Request
            Request.Builder builder = new Request.Builder();
            builder.url(this.baseUrl + resource);
            builder.method("POST", body);
            Request request = builder.build();

            // Send it (async)
            Call call = JsonPostClient.httpClient.newCall(request);
            // Calls are added under the list's own lock, matching how HttpClient guards its
            // pendingCalls.
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.enqueue(new TaskDispatcher(this, callback, 24, false));

        } catch (Throwable ex) {
            Logger2.error(LOG_TAG, "Client:: post: " + ex.getMessage());
        }
    }

    public final Moshi moshi;
    public final String baseUrl;
    public final ArrayList pendingCalls = new ArrayList();
    public static final MediaType JSON_TYPE;
    /**
     * Created once in the static block and never replaced, so no authenticator is ever attached.
     */
    public static final OkHttpClient httpClient;
    private static final String LOG_TAG = "a";

    static {
        // Initialize
        JSON_TYPE = MediaType.get("application/json; charset=utf-8");

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.readTimeout(10L, TimeUnit.SECONDS);
        httpBuilder.connectTimeout(10L, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(30L, TimeUnit.SECONDS);
        httpClient = httpBuilder.build();
    }
}
