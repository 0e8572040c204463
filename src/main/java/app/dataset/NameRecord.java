/*
 * A command response with two string fields, null until assigned.
 */
package app.dataset;

import xml.CommandResponse;

public final class NameRecord extends CommandResponse {
    public String second;
    public String first;
}
