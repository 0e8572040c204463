package com.dorsaza.commonlib.network.http;

import com.dorsaza.commonlib.exception.UMSError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import log.Logger;

import n0.t_2;
import n0.v_2;

import x6.A_2;
import x6.C_2;
import x6.F_2;
import x6.G_2;
import x6.H_2;
import x6.f_2;
import x6.g_2;

public class Client {
    public static String TAG = Client.class.getSimpleName();
    public static final A_2 JSON_MEDIA_TYPE = A_2.c("application/json; charset=utf-8");
    public static final C_2 httpClient;
    /**
     * Holds calls in flight. Every access is synchronized on the list, because the callbacks may
     * run on other threads.
     */
    public final List<f_2> pendingCalls = new ArrayList<>();

    public t_2 gson = new t_2.a_2().a(new NumberAdapter()).c();

    public String baseUrl;
    static {
        // One client with fixed values of 10, 10 and 30 seconds, shared by every instance.
        httpClient = new C_2.b_2()
                .c(10, TimeUnit.SECONDS)
                .k(10, TimeUnit.SECONDS)
                .i(30, TimeUnit.SECONDS)
                .b();
    }

    public Client(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean ping(String url) {
        try {
            F_2 request = new F_2.a_2().m(baseUrl + url).e().b();
            // Uses a client built with 4-second values. Any IOException yields false.
            H_2 response = this.buildHttpClient(4, 4, 4).s(request).execute();
            return response.H();
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    public abstract static class ResultCallback {
        public final Class type;

        public ResultCallback(Class type) {
            this.type = type;
        }

        public abstract void onResult(Object result, UMSError error);
    }

    /**
     * Failures before the call is queued are only logged, and the callback is then never invoked.
     */
    public void post(String url, Object object, final ResultCallback callback) {
        try {
            String json = toJson2(object);
            G_2 body = G_2.d(Client.JSON_MEDIA_TYPE, json);
            F_2 request = new F_2.a_2()
                    .m(baseUrl + url)
                    .j(body)
                    .b();
            f_2 call = httpClient.s(request);

            synchronized (pendingCalls) {
                // The call is registered before it is queued, so a callback that fires at once can
                // still remove it.
                pendingCalls.add(call);
            }

            call.n(new g_2() {

                @Override
                public void a(f_2 call, IOException e) {
                    try {
                        // No result is delivered on an IOException, only the error.
                        callback.onResult(null, new UMSError(e.getMessage()));
                    } finally {
                        synchronized (pendingCalls) {
                            pendingCalls.remove(call);
                        }
                    }
                }

                @Override
                public void b(f_2 call, H_2 response) throws IOException {
                    try {
                        // The body is parsed even for an unsuccessful response and passed along
                        // with the error. If parsing throws, the callback is skipped, but the
                        // finally block still removes the call.
                        Object obj = gson.a(callback.type).a(response.b().H());

                        if (response.H()) {
                            callback.onResult(obj, null);
                        } else {
                            callback.onResult(obj, new UMSError(response.I()));
                        }
                    } finally {
                        synchronized (pendingCalls) {
                            pendingCalls.remove(call);
                        }
                    }
                }
            });
        } catch (Throwable th) {
            Logger.error(TAG, "Client:: post: " + th.getMessage());
        }
    }

    /**
     * @param obj object to cast as json string
     * @return json string
     */
    public String toJson2(Object obj) {
        // Serializes by the runtime class of obj. A null obj throws NullPointerException.
        Class<?> type = obj.getClass();
        return gson.b(type).f(obj);
    }

    public static class NumberAdapter {
        @n0.f_2
        public Number fromJson(String val) {
            Number ret;
            if (val.contains(".")) {
                ret = Double.valueOf(val);
            } else {
                ret = (double) Long.valueOf(val).longValue();
            }
            return ret;
        }

        @v_2
        public String toJson(Number val) {
            return String.valueOf(val);
        }
    }

    public final C_2 buildHttpClient(int readTimeout, int writeTimeout, int connectTimeout){
        // The three arguments are in seconds and are applied to a client derived from httpClient.
        return httpClient.r()
                .c(readTimeout, TimeUnit.SECONDS)
                .i(writeTimeout, TimeUnit.SECONDS)
                .k(connectTimeout, TimeUnit.SECONDS)
                .b();
    }
}
