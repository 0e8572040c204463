package app.messages2;

import xml.CommandResponse;

/**
 * Server message MonitorStop_RS: only its status and error.
 */
public final class MonitorStopRs extends CommandResponse {
}
