package app.messages;

import protocol.CommandResponse;

/**
 * Response whose only payload is one string, empty rather than null by default.
 */
public final class DataMessage extends CommandResponse {
    public String data = "";
}
