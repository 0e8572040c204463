package systemstatus;

import app.messaging.AlarmNode;

/**
 * Adds a free-text detail to AlarmNode; it is null until assigned.
 */
public final class StatusPayload extends AlarmNode {
	public String detail;

	/** Gets the id of the request, which the reply carries back. */
	public final String getSource() {
		return this.detail;
	}

	/** Gets the module that sent the request, to which the reply goes. */
	public final String getDestination() {
		return this.from;
	}
}
