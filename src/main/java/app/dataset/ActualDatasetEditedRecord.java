/*
 * A command response carrying three string fields, all null until assigned.
 */
package app.dataset;

import xml.CommandResponse;

public final class ActualDatasetEditedRecord extends CommandResponse {
    public String second;
    public String third;
    public String first;
}
