/*
 * CommandResponse subtype with no state of its own; its class alone distinguishes it.
 */
package app.xml;

import xml.CommandResponse;

public final class BedsRequest extends CommandResponse {
}
