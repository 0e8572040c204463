/*
 * A command response with six string fields, all null until assigned.
 */
package app.dataset;

import xml.CommandResponse;

public final class ItemRecord extends CommandResponse {
    public String code;
    public String label;
    public String unit;
    public String source;
    public String status;
    public String comment;
}
