package xml.message;

import protocol.CommandResponse;

/**
 * Adds no fields; all content comes from CommandResponse.
 */
public final class PingRequest extends CommandResponse {
}
