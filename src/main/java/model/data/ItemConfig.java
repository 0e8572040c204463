/*
 * CommandResponse subclass that carries a Session object in its public settings field.
 */
package model.data;

import xml.CommandResponse;
import app.record.Session;

public final class ItemConfig extends CommandResponse {

    public Session settings;
}
