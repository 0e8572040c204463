/*
 * CommandResponse subtype with a mutable String value that starts empty rather than null.
 */
package app.messages2;

import xml.CommandResponse;

public final class IdClickHandler extends CommandResponse {
    public String value = "";

    public IdClickHandler() {
        super();
    }
}
