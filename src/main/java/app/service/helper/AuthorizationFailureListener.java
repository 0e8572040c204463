/*
 * Receives the outcome of an authorization request made by the bound service; a non-null error is
 * logged as a warning and shown as a toast in the service's base context, reached through the
 * owning connection's helper. A null result means no failure, so nothing happens, and progress
 * updates are ignored.
 */
package app.service.helper;

import app.archive.Logger2;
import app.callback.ResponseCallback;
import app.error.ErrorInfo;

import utils.ToastUtils;

public final class AuthorizationFailureListener implements ResponseCallback {

    // Reports authorization failures of the bound service.
    public final DGMServiceConnection owner;

    public AuthorizationFailureListener(DGMServiceConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(ErrorInfo result) {
        if ( result != null ) {
            Logger2.warn("o", String.format("onAuthorizationCompleted: failure! %s", result));
            ToastUtils.showToast(this.owner.helper.service.getBaseContext(), result.formatMessage());
        }
    }

    @Override
    public final void onProgress(long current) {
    }
}
