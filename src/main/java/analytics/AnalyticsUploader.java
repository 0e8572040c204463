/*
 * Wraps an analytics list into a Collection stamped with the device name, locationId, SDK level,
 * appVersion and Build.DISPLAY, and posts it to baseUrl with a TaskDispatcher callback. After that
 * it posts every collection waiting in pending. checkConnection separately sends a HEAD request to
 * the client's base URL joined with baseUrl. locationId, baseUrl and appVersion are plain public
 * fields that callers set before sending.
 */
package analytics;

import app.archive.Logger2;
import app.ui.dispatch.TaskDispatcher;
import com.dorsaza.commonlib.analytics.model.Collection;
import com.dorsaza.commonlib.network.http.JsonPostClient;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.os.Build;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class AnalyticsUploader {
    public final String tag = AnalyticsUploader.class.getSimpleName();
    public final ConcurrentLinkedQueue<Collection> pending = new ConcurrentLinkedQueue<>();
    public final String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    public String locationId;
    public String baseUrl;
    public String appVersion;
    public final String deviceName;
    public final JsonPostClient client;

    /**
     * A null or empty device name is stored as "UNKNOWN", so deviceName is never null or empty.
     */
    public AnalyticsUploader(String serviceUrl, String device) {
        if (device == null || device.isEmpty()) {
            device = "UNKNOWN";
        }

        this.deviceName = device;
        this.client = new JsonPostClient(serviceUrl);
    }

    public final boolean checkConnection() {
        String url = this.baseUrl;
        boolean isReadable = false;

        JsonPostClient jsonPostClient = this.client;
        try {
            // Derives a client from the shared JsonPostClient.httpClient with connect, read and
            // write timeouts of 4 seconds each, so each phase of the probe waits at most that
            // long.
            OkHttpClient.Builder builder = JsonPostClient.httpClient.newBuilder();
            long timeout = 4;
            TimeUnit unit = TimeUnit.SECONDS;
            builder.connectTimeout(timeout, unit);
            builder.readTimeout(timeout, unit);
            builder.writeTimeout(timeout, unit);
            OkHttpClient httpClient = new OkHttpClient(builder);

            Request.Builder requestData = new Request.Builder();
            requestData.url(jsonPostClient.baseUrl + url);
            requestData.method("HEAD", null);
            Request httpRequest = requestData.build();

            // try-with-resources closes the response, and only a 2xx status counts as reachable.
            try (Response response = httpClient.newCall(httpRequest).execute()) {
                isReadable = response.isSuccessful();
            }
        } catch (IOException e) {
            Logger2.error("a", e.getMessage());
        }

        return isReadable;
    }

    public final void sendCollections(List collections) {
        JsonPostClient client = this.client;

        try {
            // An empty list returns before anything is posted, so pending is not drained on that
            // call; a null list throws inside the try and is only logged.
            if (collections.size() == 0) {
                return;
            }

            var collection = new Collection(this.deviceName, this.locationId, collections);
            collection.sdk = this.sdkVersion;
            collection.version = this.appVersion;
            collection.firmware = Build.DISPLAY;

            var callback = new TaskDispatcher(this, collection, 11, false);
            client.post(this.baseUrl, collection, callback);

            Collection next;

            // Queued collections are posted after the new one, each with its own callback; any
            // throw stops the loop and leaves the rest in pending.
            while (this.pending.size() > 0) {
                next = pending.remove();
                callback = new TaskDispatcher(this, next, 11, false);
                client.post(this.baseUrl, next, callback);
            }
        } catch (Throwable ex) {
            Logger2.error(this.tag, "Analytics:: Cannot send collection");
        }
    }
}
