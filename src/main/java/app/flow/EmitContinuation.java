/*
 * Continuation frame for a suspended emit on its owner collector; on resume it stores the result
 * and calls owner.emit again, passing itself.
 */
package app.flow;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class EmitContinuation extends ContinuationImpl {
    public Object result;
    public int stateIndex;
    public final FlowCollector owner;

    public EmitContinuation(FlowCollector collector, Continuation continuation) {
        super(continuation);
        this.owner = collector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this frame as resumed, which the re-entered emit can test.
        this.stateIndex |= 0x80000000;
        return this.owner.emit(null, this);
    }
}
