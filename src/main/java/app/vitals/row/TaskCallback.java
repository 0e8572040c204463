package app.vitals.row;

import com.dorsaza.commonlib.exception.UMSError;

import app.archive.Logger2;
import app.dialog.ConfirmCallback;

/**
 * Result callback of a background task started by a screen's action; a failure is logged under
 * the action's mode.
 */
public final class TaskCallback implements ConfirmCallback {
    public final int mode;
    public final Object owner;

    public TaskCallback(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onConfirm() {
        Logger2.verbose("TaskCallback", "onConfirm: mode=" + this.mode);
    }

    @Override
    public final void onError(UMSError error) {
        Logger2.warn("TaskCallback", "onError: mode=" + this.mode + ", error=" + error);
    }
}
