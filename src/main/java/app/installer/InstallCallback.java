/*
 * Receives an install result: the enabled flag, a code, whether anything changed, and an error.
 */
package app.installer;

import app.error.ServerError;

public interface InstallCallback {
    void notifyResult(boolean enabled, int code, boolean changed, ServerError error);
}
