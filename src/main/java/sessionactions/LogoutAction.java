package sessionactions;

import android.app.Activity;

import app.dialog.ConfirmCallback;

import com.dorsaza.commonlib.exception.UMSError;

/**
 * Closes a module screen once the user has acknowledged that the session or the connection has
 * ended.
 */
public final class LogoutAction implements ConfirmCallback {
    public final int kind;
    public final Activity activity;

    public LogoutAction(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        this.activity.finish();
    }

    @Override
    public final void onError(UMSError error) {
    }
}
