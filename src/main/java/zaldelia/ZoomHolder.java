/*
 * CommandResponse subtype that declares no fields or methods of its own.
 */
package zaldelia;

import xml.CommandResponse;

public final class ZoomHolder extends CommandResponse {

}
