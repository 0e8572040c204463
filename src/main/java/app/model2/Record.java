/*
 * Command response subclass with no members of its own.
 */
package app.model2;

import xml.CommandResponse;

public final class Record extends CommandResponse {
}
