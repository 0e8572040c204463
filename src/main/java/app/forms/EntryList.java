/*
 * Adds an untyped entries list to AlarmNode; it stays null until assigned.
 */
package app.forms;

import app.messaging.AlarmNode;

import java.util.ArrayList;

public final class EntryList extends AlarmNode {
    public ArrayList entries;
}
