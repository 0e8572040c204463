package app.geometry2;

/**
 * What owns a notification module: the module keeps it and hands it to its task handler.
 */
public interface Owner {
}
