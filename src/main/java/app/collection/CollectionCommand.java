/*
 * Two commands, one to start collecting and one to stop it; the constructor does nothing.
 */
package app.collection;

public enum CollectionCommand {
    START_COLLECTING,
    STOP_COLLECTING;

    CollectionCommand() {
    }
}
