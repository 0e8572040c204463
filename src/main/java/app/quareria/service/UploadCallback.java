package app.quareria.service;

/**
 * Listener for one upload: onStarted, then progress updates, then onFinished.
 */
public interface UploadCallback {
    void onStarted();
    void onProgress(int progress);
    void onFinished();
}
