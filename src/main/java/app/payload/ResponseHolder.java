/*
 * A command response that carries one DataRecord in data.
 */
package app.payload;

import xml.CommandResponse;
import records.DataRecord;

public final class ResponseHolder extends CommandResponse {
    public DataRecord data;
}
