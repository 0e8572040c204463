/*
 * CommandResponse subtype without fields, identified purely by its class.
 */
package app.xml;

import xml.CommandResponse;

public final class PingRequest extends CommandResponse {
}
