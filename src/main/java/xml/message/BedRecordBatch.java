/*
 * A command response carrying an untyped list of bed records.
 */
package xml.message;

import xml.CommandResponse;

import java.util.ArrayList;

public final class BedRecordBatch extends CommandResponse {
    public final ArrayList items = new ArrayList<>();
}
