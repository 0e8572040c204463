/*
 * CommandResponse subtype that adds one public NoteEvent field, config.
 */
package zaldelia;

import xml.CommandResponse;

import app.diary.events.NoteEvent;

public final class SelectionHolder extends CommandResponse {

    public NoteEvent config;

}
