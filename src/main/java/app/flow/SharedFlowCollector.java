/*
 * Collector that sends each emitted value into the channel it wraps, so a flow's values feed a
 * producer's channel.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;
import kotlin.coroutines.Continuation;

public final class SharedFlowCollector implements FlowCollector {
    public final SendChannel flow;

    public SharedFlowCollector(SendChannel flow) {
        this.flow = flow;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public final Object emit(Object obj, Continuation continuation) {
        // The cast assumes flow is a ProducerScope; any other SendChannel type throws
        // ClassCastException here.
        Object result = ((ProducerScope) this.flow).getChannel().send(obj, continuation);
        // A suspended send passes COROUTINE_SUSPENDED back so the caller suspends too; any other
        // outcome means the send finished, and emit reports Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
