package app.xml;

import app.message.CommandResponse;

/**
 * Adds nothing to CommandResponse; only the type tells it apart.
 */
public final class PingRequest extends CommandResponse {
}
