package zaldelia;

import H0.CommandResponse;

import o2.NoteEvent;

public final class TouchHolder extends CommandResponse {

    /**
     * Left null by construction, so callers must assign it before use.
     */
    public NoteEvent config;

}
