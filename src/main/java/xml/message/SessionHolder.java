/*
 * A command response holding an optional session, null until assigned.
 */
package xml.message;

import xml.CommandResponse;

import app.geometry.ExtraItemSet;

public final class SessionHolder extends CommandResponse {
    public ExtraItemSet session = null;
}
