package app.privacy;

import app.error.ErrorInfo;
import app.webcam.listener.CameraPrivacyListener;
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule;
import records.DataRecord;

/**
 * Hands a camera privacy status answer (kind 0: set status, 1: single status) to the webcam
 * module's listener on the main thread.
 */
public final class PrivacyStatusUpdateTask implements Runnable {
    public final WebCamModule module;
    public final DataRecord record;
    public final ErrorInfo error;
    public final int kind;

    public PrivacyStatusUpdateTask(WebCamModule module, DataRecord record, ErrorInfo error, int kind) {
        this.module = module;
        this.record = record;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CameraPrivacyListener listener = this.module.listener7;
        if (listener != null) {
            listener.onDataRecord(this.record, this.error);
        }
    }
}
