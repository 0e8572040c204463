package app.messages2;

import xml.CommandResponse;

/**
 * Server message DetachByID_RS: only its status and error.
 */
public final class DetachByIdRs extends CommandResponse {
}
