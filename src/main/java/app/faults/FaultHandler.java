package app.faults;

/**
 * Something that records the faults and events of the app, chosen by their type.
 */
public interface FaultHandler {
}
