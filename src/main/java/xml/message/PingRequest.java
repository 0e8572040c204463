/*
 * A ping command response type that adds no fields of its own.
 */
package xml.message;

import xml.CommandResponse;

public final class PingRequest extends CommandResponse {
}
