/*
 * AlarmNode subclass that carries an untyped list in its public entries field.
 */
package model.data;

import app.messaging.AlarmNode;

import java.util.ArrayList;

public final class EntryList extends AlarmNode {
    public ArrayList entries;
}
