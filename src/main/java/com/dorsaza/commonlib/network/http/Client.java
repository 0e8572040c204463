/*
 * Sends JSON requests over HTTP and turns JSON replies into typed objects. Every request URL is
 * the baseUrl given at construction plus a relative path. One static OkHttpClient carries the
 * default timeouts, and ping derives a shorter-timeout client from it. post serializes the object
 * with Moshi, enqueues the call, tracks it in pendingCalls until either OkHttp callback removes
 * it, and reports the parsed body or an error through ResultCallback, whose type selects the Moshi
 * adapter.
 */
package com.dorsaza.commonlib.network.http;

import com.dorsaza.commonlib.exception.UMSError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.archive.Logger2;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.ToJson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Client {
    public static String TAG = Client.class.getSimpleName();
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public static final OkHttpClient httpClient;
    /**
     * Calls queued by post that have not yet finished; every access synchronizes on the list
     * because OkHttp callbacks run on other threads.
     */
    public final List<Call> pendingCalls = new ArrayList<>();

    /**
     * Moshi instance with NumberAdapter registered, used both to write request bodies and to parse
     * responses.
     */
    public Moshi gson = new Moshi.Builder().add(new NumberAdapter()).build();

    public String baseUrl;
    static {
        httpClient = new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public Client(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Blocks the calling thread on a GET with 4-second timeouts and returns true only for a 2xx
     * status; any IOException is logged and gives false.
     */
    public boolean ping(String url) {
        try {
            Request request = new Request.Builder().url(baseUrl + url).get().build();
            try (Response response = this.buildHttpClient(4, 4, 4).newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (IOException e) {
            Logger2.error(TAG, e.getMessage());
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
     * Failures before the call is queued are logged and passed to the callback as an error.
     */
    public void post(String url, Object object, final ResultCallback callback) {
        try {
            String json = toJson2(object);
            RequestBody body = RequestBody.create(json, Client.JSON_MEDIA_TYPE);
            Request request = new Request.Builder()
                    .url(baseUrl + url)
                    .post(body)
                    .build();
            Call call = httpClient.newCall(request);

            // The call is added before enqueue, so the removal in either callback always comes
            // after the add.
            synchronized (pendingCalls) {
                pendingCalls.add(call);
            }

            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        callback.onResult(null, new UMSError(e.getMessage()));
                    } finally {
                        synchronized (pendingCalls) {
                            pendingCalls.remove(call);
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is parsed even for an unsuccessful response and passed along
                        // with the error. If parsing throws, the callback gets only the error, and the
                        // finally block still removes the call.
                        Object obj;
                        try {
                            obj = gson.adapter(callback.type).fromJson(response.body().string());
                        } catch (Exception e) {
                            callback.onResult(null, new UMSError(e.getMessage()));
                            return;
                        }

                        // A non-2xx reply still passes the parsed body along, with the status
                        // message as the error.
                        if (response.isSuccessful()) {
                            callback.onResult(obj, null);
                        } else {
                            callback.onResult(obj, new UMSError(response.message()));
                        }
                    } finally {
                        synchronized (pendingCalls) {
                            pendingCalls.remove(call);
                        }
                    }
                }
            });
        } catch (Throwable th) {
            // Reached when serialization or request building throws, for example with a null
            // object or an invalid URL, so the callback still receives an error.
            Logger2.error(TAG, "Client:: post: " + th.getMessage());
            callback.onResult(null, new UMSError(th.getMessage()));
        }
    }

    /**
     * @param obj object to cast as json string
     * @return json string
     */
    public String toJson2(Object obj) {
        // The adapter is chosen from the object's runtime class.
        Class type = obj.getClass();
        return gson.adapter(type).toJson(obj);
    }

    /**
     * Reads every JSON number as a Double. "3.5" gives 3.5, and "42" is parsed as a long and
     * widened to 42.0; text that is not a number throws NumberFormatException.
     */
    public static class NumberAdapter {
        @FromJson
        public Number fromJson(String val) {
            Number ret;
            if (val.contains(".")) {
                ret = Double.valueOf(val);
            } else {
                ret = (double) Long.valueOf(val).longValue();
            }
            return ret;
        }

        /**
         * Writes a number as its String.valueOf text, so 42.0 comes out as "42.0".
         */
        @ToJson
        public String toJson(Number val) {
            return String.valueOf(val);
        }
    }

    /**
     * Returns a copy of the shared client with only the three timeouts, given in seconds,
     * replaced.
     */
    public final OkHttpClient buildHttpClient(int readTimeout, int writeTimeout, int connectTimeout){
        return httpClient.newBuilder()
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .build();
    }
}
