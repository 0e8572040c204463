/*
 * A command response type that adds no fields of its own.
 */
package app.dataset;

import xml.CommandResponse;

public final class EditActualDatasetRecord extends CommandResponse {
}
