/*
 * Single-method callback that receives a UMSError.
 */
package app.dialog;

import com.dorsaza.commonlib.exception.UMSError;

public interface ErrorCallback {
    void onError2(UMSError error);
}
