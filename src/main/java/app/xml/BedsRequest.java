package app.xml;

import app.message.CommandResponse;

/**
 * Declares no fields of its own; all state comes from CommandResponse.
 */
public final class BedsRequest extends CommandResponse {
}
