/*
 * Shared collector that drops every value: emit ignores its argument and returns Unit at once,
 * without suspending.
 */
package app.flow;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class EmptyCollector implements FlowCollector {
    public static final EmptyCollector INSTANCE = new EmptyCollector();

    @Override // kotlinx.coroutines.flow.FlowCollector
    public final Object emit(Object obj, Continuation continuation) {
        return Unit.INSTANCE;
    }
}
