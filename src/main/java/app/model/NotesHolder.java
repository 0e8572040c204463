/*
 * Holds a raw list of items and a NotesType that starts as BCMAGenericNotes; the list reference is
 * final but its contents stay mutable.
 */
package app.model;

import java.util.ArrayList;

public final class NotesHolder {
    public final ArrayList getItems() { return items; }

    public final NotesType getType() {
        return type;
    }

    public final void setType(NotesType value) {
        type = value;
    }

    public final ArrayList items = new ArrayList();
    public NotesType type = NotesType.BCMAGenericNotes;
}
