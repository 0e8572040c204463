package xml.message;

import protocol.CommandResponse;

/**
 * Only the subclass type differs from CommandResponse.
 */
public final class StatusMessage extends CommandResponse {
}
