package app.flow;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlin.coroutines.CoroutineContext;

public interface BufferedFlow extends Flow {
    /**
     * Returns a Flow buffered with the given capacity and overflow strategy in the given
     * context.
     */
    Flow buffer(CoroutineContext coroutineContext, int capacity, BufferOverflow overflow);
}
