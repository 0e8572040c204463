package app.flow;

import app.channel.ChannelProducer;
import app.channel.ChannelSink;
import app.coroutine2.CoroutineSuspendState;
import app.flow.core.FlowCollector;
import app.lazy2.KotlinUnit;
import kotlin.coroutines.Continuation;

public final class SharedFlowCollector implements FlowCollector {
    public final ChannelSink flow;

    public SharedFlowCollector(ChannelSink flow) {
        this.flow = flow;
    }

    @Override // app.flow.core.FlowCollector
    public final Object emit(Object obj, Continuation continuation) {
        // The cast assumes flow is a ChannelProducer; any other ChannelSink type throws
        // ClassCastException here.
        Object result = ((ChannelProducer) this.flow).channel.send(obj, continuation);
        // The suspend marker is passed through so the caller suspends; any other send result
        // becomes Unit.
        return result == CoroutineSuspendState.COROUTINE_SUSPENDED ? result : KotlinUnit.INSTANCE;
    }
}
