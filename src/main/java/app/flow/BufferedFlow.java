package app.flow;

import app.channel.OverflowStrategy;
import app.flow.core.FlowSource;
import kotlin.coroutines.CoroutineContext;

public interface BufferedFlow extends FlowSource {
    /**
     * Returns a FlowSource buffered with the given capacity and overflow strategy in the given
     * context.
     */
    FlowSource buffer(CoroutineContext coroutineContext, int capacity, OverflowStrategy overflow);
}
