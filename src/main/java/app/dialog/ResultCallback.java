/*
 * Callback that receives either a success value of any type or a UMSError.
 */
package app.dialog;

import com.dorsaza.commonlib.exception.UMSError;

public interface ResultCallback {
    void onSuccess(Object value);
    void onError(UMSError error);
}
