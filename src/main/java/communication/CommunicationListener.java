package communication;

/**
 * Receiver of the Communication module's alarms, acknowledgements and queries; the module hands
 * its tasks the listener only when it is one of these.
 */
public interface CommunicationListener {
}
