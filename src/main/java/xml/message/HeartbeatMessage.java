/*
 * A heartbeat command response that adds no fields of its own.
 */
package xml.message;

import xml.CommandResponse;

public final class HeartbeatMessage extends CommandResponse {
}
