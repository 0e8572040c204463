package xml.message;

import protocol.CommandResponse;

/**
 * Declares no fields or behaviour beyond CommandResponse.
 */
public final class HeartbeatMessage extends CommandResponse {
}
