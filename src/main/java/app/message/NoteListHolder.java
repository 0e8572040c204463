/*
 * Command response whose note list is returned live for callers to fill.
 */
package app.message;

import xml.CommandResponse;

import java.util.ArrayList;

public final class NoteListHolder extends CommandResponse {

    public final ArrayList notes = new ArrayList();

    public final ArrayList getNotes() {
        return notes;
    }
}
