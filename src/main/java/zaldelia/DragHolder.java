/*
 * CommandResponse subtype that adds one public NoteEvent field, config.
 */
package zaldelia;

import xml.CommandResponse;

import app.diary.events.NoteEvent;

public final class DragHolder extends CommandResponse {

    public NoteEvent config;

}
