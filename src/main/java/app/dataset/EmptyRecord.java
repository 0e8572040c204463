/*
 * A command response type that declares no fields.
 */
package app.dataset;

import xml.CommandResponse;

public final class EmptyRecord extends CommandResponse {
}
