/*
 * Coroutine scope whose onChildFailure cancels the scope with the child's error through cancelWith
 * and returns that call's result.
 */
package app.flow;

import app.scope.CoroutineScope2;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class ChannelCoroutine extends CoroutineScope2 {
    @Override
    public final boolean onChildFailure(Throwable th) {
        return cancelWith(th);
    }

    public ChannelCoroutine(Continuation continuation, CoroutineContext coroutineContext) {
        super(continuation, coroutineContext);
    }
}
