/*
 * Command response type adding nothing to CommandResponse.
 */
package app.message;

import xml.CommandResponse;

public final class SyncMessage extends CommandResponse {
}
