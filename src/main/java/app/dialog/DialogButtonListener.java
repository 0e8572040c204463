/*
 * Button listener that reports a dialog's answer to a ConfirmCallback and removes the dialog's
 * type from the manager's active map, so that type can be shown again.
 */
package app.dialog;

import android.content.DialogInterface;

import com.dorsaza.commonlib.exception.UMSError;

public final class DialogButtonListener implements DialogInterface.OnClickListener {

    /**
     * 0 means an OK-only dialog; any other value treats the positive button as confirm and the
     * negative one as cancel.
     */
    public final int mode;
    public final DialogManager manager;
    public final ConfirmCallback callback;
    public final DialogType type;

    public DialogButtonListener(DialogManager manager, ConfirmCallback callback, DialogType type, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.callback = callback;
        this.type = type;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // Only the positive button reacts here. The callback may be null, and other
                // buttons leave the type recorded.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ConfirmCallback callback = this.callback;
                    if (callback != null) {
                        callback.onConfirm();
                    }
                    manager.activeDialogs.remove(type);
                }
                return;
            default:
                {
                    // This branch calls the callback without a null check, so it needs a non-null
                    // callback.
                    ConfirmCallback callback = this.callback;
                    if (which != DialogInterface.BUTTON_NEGATIVE) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            callback.onConfirm();
                        }
                    } else {
                        callback.onError(new UMSError("Operation canceled by user"));
                    }
                    // Reached for any button, including a neutral one, which gets no callback but
                    // still frees the type.
                    manager.activeDialogs.remove(type);
                    return;
                }
        }
    }
}
