/*
 * CommandResponse subtype with one mutable String value, null until a caller sets it.
 */
package app.messages2;

import xml.CommandResponse;

public final class DataPoint extends CommandResponse {
    public String value;

    public DataPoint() {
        super();
    }
}
