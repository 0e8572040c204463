package app.model7;

import app.error.ServerError;

/**
 * Told when the permissions of the anonymous user have been loaded, or failed to load.
 */
public interface ModuleListener {
    void onAnonymousPermissions(ServerError error);
}
