/*
 * A command response with four string fields, all null until assigned.
 */
package app.dataset;

import xml.CommandResponse;

public final class DetailRecord extends CommandResponse {
    public String code;
    public String label;
    public String unit;
    public String source;
}
