package events;

/**
 * Marks a receiver of the session events that the service relays to its bound screen.
 */
public interface SessionEventListener {
}
