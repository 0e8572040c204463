package app.flow;

import kotlin.coroutines.Continuation;

/**
 * tryEnqueue reports success as a boolean; drainWaiters returns the continuations held for the
 * given Bed.
 */
public abstract class SuspendSlot {
    public abstract boolean tryEnqueue(Bed bed);

    public abstract Continuation[] drainWaiters(Bed bed);
}
