package zaldelia;

import H0.CommandResponse;

import o2.NoteEvent;

public final class SelectionHolder extends CommandResponse {

    /**
     * Starts null, and this class never assigns it itself.
     */
    public NoteEvent config;

}
