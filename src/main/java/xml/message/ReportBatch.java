/*
 * A command response carrying an untyped list of report items.
 */
package xml.message;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ReportBatch extends CommandResponse {
    public final ArrayList items = new ArrayList<>();
}
