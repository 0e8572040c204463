package com.ralvenex.myco.ptt;

import java.util.List;
import java.util.function.Function;

/* Maps a speaker mode name to its index in the given list, -1 if unknown */
public final class ModeIndexFunction implements Function {

    public final List modes;
    public ModeIndexFunction(final List list) {
        modes = list;
    }
    @Override
    public final Object apply(final Object o) {
        // Unknown names give -1. Non-String input throws ClassCastException.
        return modes.indexOf((String) o);
    }
}
