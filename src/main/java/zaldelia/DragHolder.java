package zaldelia;

import H0.CommandResponse;

import o2.NoteEvent;

public final class DragHolder extends CommandResponse {

    /**
     * No constructor sets it, so it stays null until assigned.
     */
    public NoteEvent config;

}
