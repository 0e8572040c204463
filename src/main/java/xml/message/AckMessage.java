package xml.message;

import protocol.CommandResponse;

/**
 * Adds nothing to CommandResponse; the type itself identifies the message.
 */
public final class AckMessage extends CommandResponse {
}
