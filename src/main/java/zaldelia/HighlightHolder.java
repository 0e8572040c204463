package zaldelia;

import H0.CommandResponse;

import o2.NoteEvent;

public final class HighlightHolder extends CommandResponse {

    /**
     * Null until a caller assigns it, since nothing here sets it.
     */
    public NoteEvent config;

}
