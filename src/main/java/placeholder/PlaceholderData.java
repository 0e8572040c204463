/*
 * A command response with no fields or behaviour of its own.
 */
package placeholder;

import xml.CommandResponse;

public final class PlaceholderData extends CommandResponse {
}
