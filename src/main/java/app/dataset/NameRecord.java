package app.dataset;

import app.message.CommandResponse;

/**
 * A response holder with two string fields, both null until assigned.
 */
public final class NameRecord extends CommandResponse {
    public String second;
    public String first;
}
