/*
 * Runs one of two String functions chosen by opcode. Opcode 0 creates an empty session set for
 * EventLogFilter's computeIfAbsent, and any other opcode lower-cases the String in the default
 * locale.
 */
package com.ralvenex.myco.eventlog;

import java.util.function.Function;

public final class StringMapper implements Function {
    public final int opcode;

    public StringMapper(int i) {
        this.opcode = i;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.opcode) {
            case 0:
                return EventLogFilter.createSessionSet((String) obj);
            default:
                return ((String) obj).toLowerCase();
        }
    }
}
