/*
 * An AlarmNode subtype that adds one DataRecord field.
 */
package app.payload;

import app.messaging.AlarmNode;
import records.DataRecord;

public final class PayloadHolder extends AlarmNode {
    public DataRecord data;
}
