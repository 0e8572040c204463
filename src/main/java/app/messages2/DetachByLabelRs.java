package app.messages2;

import xml.CommandResponse;

/**
 * Server message DetachByLabel_RS: only its status and error.
 */
public final class DetachByLabelRs extends CommandResponse {
}
