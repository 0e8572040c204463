package app.flow;

import app.flow.core.FlowCollector;
import app.lazy2.KotlinUnit;
import kotlin.coroutines.Continuation;

public final class EmptyCollector implements FlowCollector {
    /**
     * Drops every value and returns Unit at once, never suspending.
     */
    public static final EmptyCollector INSTANCE = new EmptyCollector();

    @Override // app.flow.core.FlowCollector
    public final Object emit(Object obj, Continuation continuation) {
        return KotlinUnit.INSTANCE;
    }
}
