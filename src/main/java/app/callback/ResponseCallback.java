/*
 * Receives progress updates as a long, then a response carrying ErrorInfo.
 */
package app.callback;

import app.error.ErrorInfo;

public interface ResponseCallback {
    void onProgress(long fraction);
    void onResponse(ErrorInfo errorCode);
}
