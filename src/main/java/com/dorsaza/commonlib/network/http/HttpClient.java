/*
 * Sends asynchronous JSON HTTP requests with OkHttp and decodes replies with Moshi. Each request
 * method appends resource to baseUrl, copies any map entries into request headers, records the
 * Call in pendingCalls and enqueues it with a dispatcher object. ResponseCallback and
 * TaggedResponseCallback route completions into the static notify and handle methods. Those
 * methods give the callback either a result or a CodedError and, in a finally block, drop the call
 * from pendingCalls. Exceptions raised while building a request go straight to the callback with
 * code -999. Every instance shares the static OkHttpClient, which setBasicAuth replaces.
 */
package com.dorsaza.commonlib.network.http;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import app.archive.Logger2;

import app.callbacks.ObjectCallback;

import app.collections.JsonTypeFactory;
import app.collections.ViewUtils;

import app.common.CallbackHandler;

import app.dgm.util.DgmDispatcher;

import app.dialog.ContextHolderBase;

import app.motion.MotionUtils;

import app.ui.dispatch.TaskDispatcher;


import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDeleteReqDTO;

import com.dorsaza.commonlib.exception.CodedError;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okio.BufferedSource;

/***
 * Http Utility Client
 */
public final class HttpClient {

    /**
     * Each instance has its own moshi and base URL, but all instances share the static httpClient,
     * so setBasicAuth on one affects them all.
     */
    public HttpClient(String baseAddress) {
        super();
        final Moshi.Builder builder = new Moshi.Builder();
        builder.add(new Client.NumberAdapter());
        builder.add(new JsonTypeFactory(6));
        // Adapters added to the builder are consulted before Moshi's built-in ones, so these
        // override the default handling of the types they claim.
        this.moshi = builder.build();
        this.baseUrl = baseAddress;
    }

    /**
     * Notify the Calling object that a failure has occurred
     */
    public static void notifyFailure(final HttpClient client, final Call call, final IOException ex, final ContextHolderBase callback) {
        // -999 marks a transport failure that has no HTTP status. The finally block still removes
        // the call if the callback throws.
        try {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
        } finally {
            // The call completed (or timed) so remove it
            synchronized (client.pendingCalls) {
                client.pendingCalls.remove(call);
            }
        }
    }

    /**
     * Handle the Calling object that a success or failed has occurred
     */
    public static void handleResponse(final HttpClient client, final Call call, final Response response, final ContextHolderBase callback) {
        // callback.holder must be the Class of the expected response type. Any other value fails
        // the cast, is caught and is reported as a -999 error.
        try {
            // isSuccessful covers status codes 200 to 299; any other code, including redirects
            // that were not followed, takes the error branch.
            if (response.isSuccessful()) {
                // Success: decode the body into the type the caller expects
                Class clazz = (Class) callback.holder;
                // The adapter is looked up by the raw Class, so type parameters of a generic
                // response type are not known to it.
                JsonAdapter adapter = client.moshi.adapter(clazz, Util.NO_ANNOTATIONS, null);
                BufferedSource source = response.body().source();
                // The body is decoded straight from the stream without first being buffered into a
                // String.
                callback.onResult(adapter.fromJson(JsonReader.of(source)), null);
            } else {
                // Response Failure or ApiError
                String errBody = response.body().string();
                Logger2.warn("e", String.format("HandleResponse: WARN! Err(%d): %s", response.code(), errBody));
                // The error carries the status message, the code and the full body text, so
                // callers can read an API error payload.
                callback.onResult(null, new CodedError(response.message(), response.code(), errBody));
            }

        } catch (Exception ex) {
            // Catches decode failures, a bad holder cast and body read errors, all with code -999.
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
        } finally {
            // The call completed (or timed) so remove it
            synchronized (client.pendingCalls) {
                client.pendingCalls.remove(call);
            }
        }
    }

    /**
     * Notify the raw-response calling object that a failure has occurred
     */
    public static void notifyRawFailure(HttpClient client, Call call, IOException ex, ContextHolderBase callback) {
        try {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
        } finally {
            // The call completed (or timed) so remove it
            synchronized (client.pendingCalls) {
                client.pendingCalls.remove(call);
            }
        }
    }

    /**
     * Hand the raw response body to the calling object, with an error if the request failed
     */
    public static void handleRawResponse(HttpClient client, Call call, Response response, ContextHolderBase callback) {
        // Unlike handleResponse, this needs no holder type: the body is handed over as a String.
        try {
            if (response.isSuccessful()) {
                // Success
                String res = response.body().string();
                callback.onResult(res, null);
            } else {
                // Response Failure or ApiError
                String errBody = response.body().string();
                // On a non-2xx status the body is passed both as the result and inside the error.
                callback.onResult(errBody, new CodedError(response.message(), response.code(), errBody));
            }

        } catch (Exception ex) {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
        } finally {
            // The call completed (or timed) so remove it
            synchronized (client.pendingCalls) {
                client.pendingCalls.remove(call);
            }
        }
    }

    /**
     * A plain GET without headers, completed through CallbackDispatcher.
     */
    public final void get(String resource, final ObjectCallback callback) {
        try {
            // Build Request
            Request.Builder builder = new Request.Builder();
            builder.url(this.baseUrl + resource);
            builder.method("GET", null);
            Request request = builder.build();
            // Send it
            Call call = HttpClient.httpClient.newCall(request);
            // pendingCalls is a plain ArrayList. Removals happen on OkHttp callback threads, so
            // every add and remove locks on the list itself.
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            // enqueue returns immediately; the dispatcher is called later on an OkHttp background
            // thread.
            call.enqueue(new CallbackDispatcher(1, this, callback));

        } catch (Throwable ex) {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: get: " + ex.getMessage());
        }
    }

    /**
     * The params entries become request headers, not query parameters. Keys and values must be
     * Strings; otherwise the ClassCastException is caught and reported. Null params also end up as
     * a -999 error.
     */
    public final void getWithParams(String resource, Map params, final ContextHolderBase callback) {
        try {
            // Build Request
            Request.Builder builder = new Request.Builder();
            builder.url(this.baseUrl + resource);
            builder.method("GET", null);
            if (!params.isEmpty()) {
                Set keys = params.keySet();
                for (Object key1 : keys) {
                    String key = (String) key1;
                    builder.addHeader(key, (String) params.get(key));
                }
            }
            Request request = builder.build();
            // Send it
            Call call = HttpClient.httpClient.newCall(request);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.enqueue(new DgmDispatcher(this, callback, 28, false));

        } catch (Throwable ex) {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: get: " + ex.getMessage());
        }
    }

    /**
     * Same request shape as getWithParams, but build failures are reported through
     * callback.deliver.
     */
    public final void download(String resource, HashMap params, final MotionUtils callback) {
        try {
            // Build Request
            Request.Builder builder = new Request.Builder();
            builder.url(this.baseUrl + resource);
            builder.method("GET", null);

            if (!params.isEmpty()) {
                Set keys = params.keySet();
                for (Object key1 : keys) {
                    String key = (String) key1;
                    builder.addHeader(key, (String) params.get(key));
                }
            }
            Request request = builder.build();

            // Send it
            Call call = HttpClient.httpClient.newCall(request);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.enqueue(new TaskDispatcher(this, callback, 28, false));

        } catch (Throwable ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: download: " + ex.getMessage());
        }
    }

    /**
     * data must not be null, because serialize calls getClass on it. A NullPointerException there
     * is reported to the callback with -999.
     */
    public final void postWithParams(final String resource, final Object data, HashMap params, final ContextHolderBase callback) {
        try {
            RequestBody formBody = RequestBody.create("", HttpClient.JSON_MEDIA_TYPE);
            formBody = RequestBody.create(serialize(data), HttpClient.JSON_MEDIA_TYPE);

            Request.Builder builder = new Request.Builder();
            builder.url(this.baseUrl + resource);
            builder.method("POST", formBody);
            if (!params.isEmpty()) {
                for (Object o : params.keySet()) {
                    String key = (String) o;
                    builder.addHeader(key, (String) params.get(key));
                }
            }
            Request request = builder.build();
            Call call = httpClient.newCall(request);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.enqueue(new TaskDispatcher(this, callback, 27, false));
        } catch (Throwable ex) {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
            ViewUtils.error("post #4: ", ex.getMessage(), "e");
        }
    }

    /**
     * A null data sends an empty JSON-typed body instead of failing. The full serialized body is
     * logged.
     */
    public final void post(String resource, Object data, final ObjectCallback callback) {
        try {
            String link = this.baseUrl + resource;
            RequestBody formBody = RequestBody.create("", HttpClient.JSON_MEDIA_TYPE);
            if (data != null) {
                String json = serialize(data);
                formBody = RequestBody.create(json, HttpClient.JSON_MEDIA_TYPE);
                Logger2.debug("e", "post: url=" + link + ", body=" + json);
            } else {
                Logger2.warn("e", "post: url=" + link + ", body is null");
            }

            Request.Builder builder = new Request.Builder();
            builder.url(link);
            builder.method("POST", formBody);
            Request request = builder.build();

            Call call = HttpClient.httpClient.newCall(request);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.enqueue(new TaskDispatcher(this, callback, 26, false));
        } catch (Throwable ex) {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
            ViewUtils.error("post #1: ", ex.getMessage(), "e");
        }
    }

    /**
     * Completed by TaggedResponseCallback in mode 0, which goes to handleResponse, so
     * callback.holder must name the response class.
     */
    public final void postWithParamsCallback(final String resource, final Object dto, final Map headers, final ObjectCallback callback) {
        try {
            String link = this.baseUrl + resource;
            RequestBody formBody = RequestBody.create("", HttpClient.JSON_MEDIA_TYPE);
            if (dto != null) {
                String json = serialize(dto);
                formBody = RequestBody.create(json, HttpClient.JSON_MEDIA_TYPE);
                Logger2.debug("e", "post: url=" + link + ", body=" + json);
            } else {
                Logger2.warn("e", "post: url=" + link + ", body is null");
            }

            Request.Builder builder = new Request.Builder();
            builder.url(link);
            builder.method("POST", formBody);

            if (!headers.isEmpty()) {
                for (Object o : headers.keySet()) {
                    String key = (String) o;
                    builder.addHeader(key, (String) headers.get(key));
                }
            }
            Request request = builder.build();
            Call call = HttpClient.httpClient.newCall(request);

            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.enqueue(new TaggedResponseCallback(this, callback, 0));
        } catch (Throwable ex) {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
            ViewUtils.error("post #3: ", ex.getMessage(), "e");
        }
    }

    /**
     * Sends DELETE with an optional JSON body. ResponseCallback mode 1 falls to its default
     * branch, which also calls handleResponse.
     */
    public final void delete(String resource, DiaryNoteDeleteReqDTO dto, Map headers, final ObjectCallback callback) {
        try {
            // Build (empty) Form Body
            RequestBody formBody = RequestBody.create("", HttpClient.JSON_MEDIA_TYPE);
            if (dto != null) {
                formBody = RequestBody.create(serialize(dto), HttpClient.JSON_MEDIA_TYPE);
            }
            String link = this.baseUrl + resource;

            Request.Builder builder = new Request.Builder();
            builder.url(link);
            builder.method("DELETE", formBody);

            if (!headers.isEmpty()) {
                for (Object o : headers.keySet()) {
                    String key = (String) o;
                    builder.addHeader(key, (String) headers.get(key));
                }
            }
            Request request = builder.build();

            Call call = HttpClient.httpClient.newCall(request);

            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.enqueue(new ResponseCallback(this, callback,1));
        } catch (Throwable ex) {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: delete: " + ex.getMessage());
        }
    }

    public final void upload(String resource, File file, HashMap params, final ObjectCallback callback) {
        try {
            // The extension is taken from the file URI. An unknown or missing extension makes
            // getMimeTypeFromExtension return null, and the file part is then sent without a media type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            String name = file.getName();

            // Build the multipart form with the single file part
            MultipartBody.Builder multipart = new MultipartBody.Builder();
            multipart.setType(MultipartBody.FORM);
            // The part is sent under the form field name "file" with the file's own name as its
            // filename.
            multipart.addFormDataPart("file", name, RequestBody.create(file, mimetype != null ? MediaType.parse(mimetype) : null));
            MultipartBody body = multipart.build();

            Request.Builder builder = new Request.Builder();
            builder.url(this.baseUrl + resource);
            builder.method("POST", body);
            // header() replaces earlier values for that name, while the loop below uses addHeader,
            // which appends. A Content-Type entry in params therefore adds a second value.
            builder.header("Accept", "text/plain");
            // OkHttp's bridge step replaces Content-Type with the body's own multipart type, which
            // carries the boundary.
            builder.header("Content-Type", " multipart/form-data");

            if (!params.isEmpty()) {
                Set keys = params.keySet();
                for (Object key1 : keys) {
                    String key = (String) key1;
                    builder.addHeader(key, (String) params.get(key));
                }
            }
            Request request = builder.build();

            Call call = HttpClient.httpClient.newCall(request);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.enqueue(new DgmDispatcher(this, callback, 29, false));

        } catch (Throwable ex) {
            callback.onResult(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: upload: " + ex.getMessage());
        }
    }

    /**
     * The adapter is chosen by the object's runtime class. Null data throws NullPointerException,
     * and generic type arguments are lost.
     */
    public final String serialize(final Object data) {
        Class clas = data.getClass();
        return this.moshi.adapter(clas, Util.NO_ANNOTATIONS).toJson(data);
    }

    /**
     * Builds a new client from the shared one, so it reuses the connection pool and dispatcher.
     * Calls already enqueued keep the previous client. OkHttp asks the authenticator only when a
     * response is 401.
     */
    public final void setBasicAuth(String username, String password) {
        ViewUtils.log("setBasicAuth: username=", username, "e");
        // Attach the user/password credentials to the client
        CallbackHandler interceptor = new CallbackHandler(this, username, password, 9, false);

        OkHttpClient.Builder newBuilder = HttpClient.httpClient.newBuilder();
        newBuilder.authenticator(interceptor);
        HttpClient.httpClient = newBuilder.build();
    }

    /**
     * Holds each call from enqueue until one of the static completion handlers removes it; it is
     * guarded by its own monitor.
     */
    public final ArrayList pendingCalls = new ArrayList();
    public final Moshi moshi;
    public final String baseUrl;
    /**
     * Not final, so setBasicAuth can swap it. Calls read it at the moment they are created.
     */
    public static OkHttpClient httpClient;

    public static final MediaType JSON_MEDIA_TYPE;
    private static final String LOG_TAG = "e";

    static {
        // Initialize
        JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

        // Reads and connects time out after 10 s; writes get 30 s.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(10L, TimeUnit.SECONDS);
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);
        HttpClient.httpClient = builder.build();
    }

}
