/*
 * Command response subclass that adds no fields or behaviour of its own.
 */
package app.model2;

import xml.CommandResponse;

public final class Marker extends CommandResponse {
}
