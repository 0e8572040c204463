/*
 * Callback that receives a resource's info together with an error for a download result.
 */
package resource;

import app.error.ErrorInfo;

public interface ResourceDownloadListener {
    void onDownloadResult(ResourceInfo info, ErrorInfo error);
}
