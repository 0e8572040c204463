package app.messages2;

import xml.CommandResponse;

/**
 * Server message AttachByID_RS: only its status and error.
 */
public final class AttachByIdRs extends CommandResponse {
}
