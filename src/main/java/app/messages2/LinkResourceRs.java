package app.messages2;

import xml.CommandResponse;

/**
 * Server message LinkResource_RS: only its status and error.
 */
public final class LinkResourceRs extends CommandResponse {
}
