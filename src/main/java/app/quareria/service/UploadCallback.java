package app.quareria.service;

/**
 * Listener for one upload: onStart2, then progress updates, then onFinished.
 */
public interface UploadCallback {
    void onStart2();
    void onProgress(int progress);
    void onFinished();
}
