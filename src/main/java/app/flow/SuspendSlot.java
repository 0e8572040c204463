package app.flow;

import kotlin.coroutines.Continuation;

/**
 * tryEnqueue reports success as a boolean; drainWaiters returns the continuations held for the
 * given flow.
 */
public abstract class SuspendSlot {
    public abstract boolean tryEnqueue(Object flow);

    public abstract Continuation[] drainWaiters(Object flow);
}
