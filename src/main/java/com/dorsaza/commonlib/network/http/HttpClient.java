package com.dorsaza.commonlib.network.http;

import B0.F_2;
import B0.I_2;
import B0.x_2;

import app.archive.Logger2;

import app.callbacks.ObjectCallback;

import app.collections.JsonTypeFactory;
import app.collections.ViewUtils;

import app.common.CallbackHandler;

import app.dgm.util.DgmDispatcher;

import app.dialog.ContextHolderBase;

import app.motion.MotionUtils;

import app.ui.dispatch.TaskDispatcher;

import app.ui.util2.FileUtils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDeleteReqDTO;

import com.dorsaza.commonlib.exception.CodedError;

import http.A_2;
import http.q_2;
import http.s_2;
import http.t_2;
import http.u_2;
import http.w_2;
import http.y_2;

import app.callbacks3.o_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import w8.i_2;
import w8.j_2;

/***
 * Http Utility Client
 */
public final class HttpClient {

    /**
     * Each instance has its own gson and base URL, but all instances share the static httpClient,
     * so setBasicAuth on one affects them all.
     */
    public HttpClient(String baseAddress) {
        super();
        final F_2 b = new F_2();
        b.b(new Client$NumberAdapter());
        b.a(new JsonTypeFactory(6));
        this.gson = new I_2(b);
        this.baseUrl = baseAddress;
    }

    /**
     * Notify the Calling object that a failure has occurred
     */
    public static void notifyFailure(final HttpClient client, final o_2 call, final IOException ex, final ContextHolderBase callback) {
        try {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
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
    public static void handleResponse(final HttpClient client, final o_2 call, final A_2 response, final ContextHolderBase callback) {
        // Any exception from decoding, or from deliver itself, ends in the catch. In that case the
        // callback is called a second time with a -999 error.
        try {
            if (response.u) {
                // Success: decode the body into the type the caller expects
                Class clazz = (Class) callback.responseClass;
                B0.q_2 adapter = client.gson.b(clazz, C0.e.a, null);
                i_2 source = response.l.e();
                callback.deliver(adapter.a(new x_2(source)), null);
            } else {
                // Response Failure or ApiError
                String errBody = response.l.h();
                Logger2.warn("e", String.format("HandleResponse: WARN! Err(%d): %s", response.i, errBody));
                // A failed response never reaches the decoder. Its body text is read once and
                // passed as the third argument of the error.
                callback.deliver(null, new CodedError(response.h, response.i, errBody));
            }

        } catch (Exception ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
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
    public static void notifyRawFailure(HttpClient client, o_2 call, IOException ex, FileUtils callback) {
        try {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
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
    public static void handleRawResponse(HttpClient client, o_2 call, A_2 response, FileUtils callback) {
        // Unlike handleResponse, a failed response still delivers its body text as the result
        // alongside the error.
        try {
            if (response.u) {
                // Success
                String res = response.l.h();
                callback.deliver(res, null);
            } else {
                // Response Failure or ApiError
                String errBody = response.l.h();
                callback.deliver(errBody, new CodedError(response.h, response.i, errBody));
            }

        } catch (Exception ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
        } finally {
            // The call completed (or timed) so remove it
            synchronized (client.pendingCalls) {
                client.pendingCalls.remove(call);
            }
        }
    }

    /**
     * Setup errors reach the callback synchronously on the calling thread. Later outcomes arrive
     * through CallbackDispatcher once the call finishes.
     */
    public final void get(String resource, final ObjectCallback callback) {
        try {
            // Build Request
            A4.a_2 h = new A4.a_2(4);
            h.p(this.baseUrl + resource);
            h.i("GET", null);
            n3.i_2 b = new n3.i_2(h);
            // Send it
            o_2 call = new o_2(HttpClient.httpClient, b, false);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new CallbackDispatcher(1, this, callback));

        } catch (Throwable ex) {
            // The catch calls callback.deliver, so a null callback throws from here.
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: get: " + ex.getMessage());
        }
    }

    public final void getWithParams(String resource, Map params, final ContextHolderBase callback) {
        try {
            // Build Request
            A4.a_2 h = new A4.a_2(4);
            h.p(this.baseUrl + resource);
            h.i("GET", null);
            // params must not be null. Its keys and values must be Strings; otherwise the cast
            // throws and the caller receives -999.
            if (!params.isEmpty()) {
                Set keys = params.keySet();
                for (Object key1 : keys) {
                    String key = (String) key1;
                    h.a(key, (String) params.get(key));
                }
            }
            n3.i_2 b = new n3.i_2(h);
            // Send it
            o_2 call = new o_2(HttpClient.httpClient, b, false);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new DgmDispatcher(this, callback, 28, false));

        } catch (Throwable ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: get: " + ex.getMessage());
        }
    }

    public final void download(String resource, HashMap params, final MotionUtils callback) {
        try {
            // Build Request
            A4.a_2 h = new A4.a_2(4);
            h.p(this.baseUrl + resource);
            h.i("GET", null);

            // As in getWithParams, a null map or non-String entries end in the catch.
            if (!params.isEmpty()) {
                Set keys = params.keySet();
                for (Object key1 : keys) {
                    String key = (String) key1;
                    h.a(key, (String) params.get(key));
                }
            }
            n3.i_2 b = new n3.i_2(h);

            // Send it
            o_2 call = new o_2(HttpClient.httpClient, b, false);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new TaskDispatcher(this, callback, 28, false));

        } catch (Throwable ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: download: " + ex.getMessage());
        }
    }

    public final void postWithParams(final String resource, final Object data, HashMap params, final FileUtils callback) {
        try {
            f8.x_2 formBody = y_2.c(HttpClient.JSON_MEDIA_TYPE, "");
            // data must not be null: serialize calls getClass() on it, and the resulting exception
            // is delivered as -999.
            formBody = y_2.c(HttpClient.JSON_MEDIA_TYPE, serialize(data));

            A4.a_2 h = new A4.a_2(4);
            h.p(this.baseUrl + resource);
            h.i("POST", formBody);
            if (!params.isEmpty()) {
                for (Object o : params.keySet()) {
                    String key = (String) o;
                    h.a(key, (String) params.get(key));
                }
            }
            n3.i_2 b = new n3.i_2(h);
            o_2 call = new o_2(httpClient, b, false);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new TaskDispatcher(this, callback, 27, false));
        } catch (Throwable ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            ViewUtils.error("post #4: ", ex.getMessage(), "e");
        }
    }

    public final void post(String resource, Object data, final ObjectCallback callback) {
        try {
            String link = this.baseUrl + resource;
            // When data is null, an empty JSON body is sent, so the request still goes out as a
            // POST.
            f8.x_2 formBody = y_2.c(HttpClient.JSON_MEDIA_TYPE, "");
            if (data != null) {
                String json = serialize(data);
                formBody = y_2.c(HttpClient.JSON_MEDIA_TYPE, json);
                Logger2.debug("e", "post: url=" + link + ", body=" + json);
            } else {
                Logger2.warn("e", "post: url=" + link + ", body is null");
            }

            A4.a_2 h = new A4.a_2(4);
            h.p(link);
            h.i("POST", formBody);
            n3.i_2 b = new n3.i_2(h);

            o_2 call = new o_2(HttpClient.httpClient, b, false);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new TaskDispatcher(this, callback, 26, false));
        } catch (Throwable ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            ViewUtils.error("post #1: ", ex.getMessage(), "e");
        }
    }

    /**
     * headers must not be null even when it is empty, since isEmpty() is called on it.
     */
    public final void postWithParamsCallback(final String resource, final Object dto, final Map headers, final ObjectCallback callback) {
        try {
            String link = this.baseUrl + resource;
            f8.x_2 formBody = y_2.c(HttpClient.JSON_MEDIA_TYPE, "");
            if (dto != null) {
                String json = serialize(dto);
                formBody = y_2.c(HttpClient.JSON_MEDIA_TYPE, json);
                Logger2.debug("e", "post: url=" + link + ", body=" + json);
            } else {
                Logger2.warn("e", "post: url=" + link + ", body is null");
            }

            A4.a_2 h = new A4.a_2(4);
            h.p(link);
            h.i("POST", formBody);

            if (!headers.isEmpty()) {
                for (Object o : headers.keySet()) {
                    String key = (String) o;
                    h.a(key, (String) headers.get(key));
                }
            }
            n3.i_2 b = new n3.i_2(h);
            o_2 call = new o_2(HttpClient.httpClient, b, false);

            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new TaggedResponseCallback(this, callback, 0));
        } catch (Throwable ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            ViewUtils.error("post #3: ", ex.getMessage(), "e");
        }
    }

    public final void delete(String resource, DiaryNoteDeleteReqDTO dto, Map headers, final ObjectCallback callback) {
        try {
            // Build (empty) Form Body
            f8.x_2 formBody = y_2.c(HttpClient.JSON_MEDIA_TYPE, "");
            if (dto != null) {
                formBody = y_2.c(HttpClient.JSON_MEDIA_TYPE, serialize(dto));
            }
            String link = this.baseUrl + resource;

            A4.a_2 h = new A4.a_2(4);
            h.p(link);
            h.i("DELETE", formBody);

            if (!headers.isEmpty()) {
                for (Object o : headers.keySet()) {
                    String key = (String) o;
                    h.a(key, (String) headers.get(key));
                }
            }
            n3.i_2 b = new n3.i_2(h);

            o_2 call = new o_2(HttpClient.httpClient, b, false);

            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new ResponseCallback(this, callback,1));
        } catch (Throwable ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: delete: " + ex.getMessage());
        }
    }

    public final void upload(String resource, File file, HashMap params, final ObjectCallback callback) {
        try {
            File form = file;
            // The extension is taken from the file URI. An unknown or missing extension makes
            // getMimeTypeFromExtension return null, which is then passed to parseMediaTypeOrNull.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(form).toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            String name = form.getName();

            // Build the multipart form with the single file part
            l3.b_2 multipart = new l3.b_2();
            multipart.u(s_2.f);
            multipart.b("file", name, new w_2(MotionUtils.parseMediaTypeOrNull(mimetype), form));
            ArrayList parts = (ArrayList) multipart.i;
            // A multipart body with no parts is refused before the request is built.
            if (parts.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            s_2 body = new s_2((j_2) multipart.g_2, (q_2) multipart.h, g8.f.k(parts));

            A4.a_2 h = new A4.a_2(4);
            h.p(this.baseUrl + resource);
            h.i("POST", body);
            h.h("Accept", "text/plain");
            h.h("Content-Type", " multipart/form-data");

            if (!params.isEmpty()) {
                Set keys = params.keySet();
                for (Object key1 : keys) {
                    String key = (String) key1;
                    h.a(key, (String) params.get(key));
                }
            }
            n3.i_2 b = new n3.i_2(h);

            o_2 call = new o_2(HttpClient.httpClient, b, false);
            synchronized (this.pendingCalls) {
                this.pendingCalls.add(call);
            }
            call.e(new DgmDispatcher(this, callback, 29, false));

        } catch (Throwable ex) {
            callback.deliver(null, new CodedError(ex.getMessage(), -999, ""));
            Logger2.error(LOG_TAG, "HttpClient:: upload: " + ex.getMessage());
        }
    }

    /**
     * Serialises by data's runtime class. Null data throws NullPointerException.
     */
    public final String serialize(final Object data) {
        I_2 handler = this.gson;
        Class clas = data.getClass();
        return handler.a(clas, C0.e.a).c(data);
    }

    /**
     * Replaces the static httpClient for every HttpClient instance. Calls already created keep the
     * client they were built with.
     */
    public final void setBasicAuth(String username, String password) {
        ViewUtils.log("setBasicAuth: username=", username, "e");
        // Attach the user/password credentials to the client
        CallbackHandler interceptor = new CallbackHandler(this, username, password, 9, false);

        t_2 newBuilder = HttpClient.httpClient.a();
        newBuilder.h = interceptor;
        HttpClient.httpClient = new u_2(newBuilder);
    }

    /**
     * Guarded by its own monitor. Each call is added when it is sent and removed in the finally
     * block of the response handlers.
     */
    public final ArrayList pendingCalls = new ArrayList();
    public final I_2 gson;
    public final String baseUrl;
    public static u_2 httpClient;

    public static final q_2 JSON_MEDIA_TYPE;
    private static final String LOG_TAG = "e";

    static {
        // Initialize
        JSON_MEDIA_TYPE = MotionUtils.parseMediaType("application/json; charset=utf-8");

        // Built once when the class loads; setBasicAuth is the only other place that replaces
        // httpClient.
        t_2 b = new t_2();
        b.a(10L, TimeUnit.SECONDS);
        b.c(10L);
        b.b(30L, TimeUnit.SECONDS);
        HttpClient.httpClient = new u_2(b);
    }

}
