/*
 * Result callback: onConfirm when the user accepts, onError with a UMSError otherwise.
 */
package app.dialog;

import com.dorsaza.commonlib.exception.UMSError;

public interface ConfirmCallback {
    void onConfirm();
    void onError(UMSError error);
}
