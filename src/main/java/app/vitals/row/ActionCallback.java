package app.vitals.row;

import app.clicks.WebCamActionRunnable;
import app.dialog.ConfirmCallback;
import com.dorsaza.commonlib.exception.UMSError;

/**
 * Answer to an alert about a camera stream: with kind 1, closing the alert closes the camera
 * screen that showed it.
 */
public final class ActionCallback implements ConfirmCallback {
    public final int kind;
    public final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onConfirm() {
        if (this.kind == 1) {
            ((WebCamActionRunnable) this.target).activity.finish();
        }
    }

    @Override
    public final void onError(UMSError error) {
        this.onConfirm();
    }
}
