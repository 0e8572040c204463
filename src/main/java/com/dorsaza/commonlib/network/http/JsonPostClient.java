package com.dorsaza.commonlib.network.http;

import B0.F_2;
import B0.I_2;

import app.archive.Logger2;

import app.collections.JsonTypeFactory;

import app.motion.MotionUtils;

import app.ui.dispatch.TaskDispatcher;

import com.dorsaza.commonlib.analytics.model.Collection;

import http.q_2;
import http.t_2;
import http.u_2;
import http.x_2;
import http.y_2;

import app.callbacks3.o_2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A simple JSON Post Request Client
 */
public final class JsonPostClient {

    /**
     * baseUrl is prefixed verbatim to every resource, so either baseUrl or resource must supply
     * the separating slash.
     */
    public JsonPostClient(String baseUrl) {
        final F_2 b = new F_2();
        b.b(new Client$NumberAdapter());
        b.a(new JsonTypeFactory(6));
        gson = new I_2(b);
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
        // If serialising or building throws, the failure is only logged and callback receives
        // nothing.
        try {
            Class clazz = data.getClass();
            final String json = this.gson.a(clazz, C0.e.a).c(data);
            x_2 body = y_2.c(JsonPostClient.JSON_TYPE, json);

            // Build Request
            A4.a_2 builder = new A4.a_2(4);
            builder.p(this.baseUrl + resource);
            builder.i("POST", body);
            n3.i_2 request = new n3.i_2(builder);

            // Send it (async)
            o_2 call = new o_2(JsonPostClient.httpClient, request, false);
            // pendingCalls is shared with the response path, so every access locks on the list
            // itself.
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new TaskDispatcher(this, callback, 24, false));

        } catch (Throwable ex) {
            Logger2.error(LOG_TAG, "Client:: post: " + ex.getMessage());
        }
    }

    public final I_2 gson;
    public final String baseUrl;
    public final ArrayList pendingCalls = new ArrayList();
    public static final q_2 JSON_TYPE;
    public static final u_2 httpClient;
    private static final String LOG_TAG = "a";

    static {
        // Initialize
        JSON_TYPE = MotionUtils.parseMediaType("application/json; charset=utf-8");

        // A single client is built once when the class loads and is shared by every JsonPostClient
        // instance.
        t_2 httpBuilder = new t_2();
        httpBuilder.a(10L, TimeUnit.SECONDS);
        httpBuilder.c(10L);
        httpBuilder.b(30L, TimeUnit.SECONDS);
        httpClient = new u_2(httpBuilder);
    }
}
