/*
 * Adds nothing to CommandResponse; only its class identifies this message kind.
 */
package app.xml;

import xml.CommandResponse;

public final class CloseRequest extends CommandResponse {
}
