package xml.message;

import protocol.CommandResponse;

/**
 * Carries nothing beyond what CommandResponse defines.
 */
public final class LogoutMessage extends CommandResponse {
}
