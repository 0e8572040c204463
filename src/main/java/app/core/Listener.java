package app.core;

/**
 * A component that is told of the environment's events.
 */
public interface Listener {
}
