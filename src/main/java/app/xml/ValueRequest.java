/*
 * CommandResponse with one string value, null until assigned.
 */
package app.xml;

import xml.CommandResponse;

public final class ValueRequest extends CommandResponse {
    public String value;
}
