/*
 * A command response with four strings, all null until assigned.
 */
package app.dataset;

import xml.CommandResponse;

public final class FourRecord extends CommandResponse {
    public String third;
    public String second;
    public String fourth;
    public String first;
}
