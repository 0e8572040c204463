package resource;

import app.error.ErrorInfo;

/**
 * Callback interface for receiving the result of a resource request.
 */
public interface ResourceResultListener {
    /**
     * ResourceLoadCallback calls this; on cancellation the error carries code 100.
     */
    void onResult(ResourceInfo info, ErrorInfo error);
}
