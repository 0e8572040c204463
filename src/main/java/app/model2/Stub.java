/*
 * Empty CommandResponse subclass that inherits everything and declares nothing.
 */
package app.model2;

import xml.CommandResponse;

public final class Stub extends CommandResponse {
}
