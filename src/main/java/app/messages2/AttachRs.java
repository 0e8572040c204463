package app.messages2;

import xml.CommandResponse;

/**
 * Server message Attach_RS: only its status and error.
 */
public final class AttachRs extends CommandResponse {
}
