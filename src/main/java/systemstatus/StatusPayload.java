/*
 * An AlarmNode that carries one extra detail string.
 */
package systemstatus;

import app.messaging.AlarmNode;

public final class StatusPayload extends AlarmNode {
	public String detail;
}
