package app.messages2;

import xml.CommandResponse;

/**
 * Server message MonitorStart_RS: only its status and error.
 */
public final class MonitorStartRs extends CommandResponse {
}
