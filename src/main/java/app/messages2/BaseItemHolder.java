/*
 * Empty CommandResponse subtype; it only calls the parent constructor and adds no state.
 */
package app.messages2;

import xml.CommandResponse;

public final class BaseItemHolder extends CommandResponse {
    public BaseItemHolder() {
        super();
    }
}
