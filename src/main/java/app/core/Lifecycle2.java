package app.core;

/**
 * A component whose life the app's environment follows.
 */
public interface Lifecycle2 {
}
