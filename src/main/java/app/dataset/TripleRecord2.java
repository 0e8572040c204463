package app.dataset;

import xml.CommandResponse;

/**
 * A response holder with three string fields, all null until assigned.
 */
public final class TripleRecord2 extends CommandResponse {
    public String second;
    public String third;
    public String first;
}
