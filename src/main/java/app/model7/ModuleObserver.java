package app.model7;

/**
 * A module told when the user's permissions change.
 */
public interface ModuleObserver {
    default void onPermissionsUpdate() {
    }
}
