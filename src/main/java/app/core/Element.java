package app.core;

/**
 * A part of the app's environment that a component can be handed.
 */
public interface Element {
}
