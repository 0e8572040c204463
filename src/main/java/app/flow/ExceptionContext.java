/*
 * Coroutine context wrapper that forwards every lookup and combination to delegate while also
 * holding a Throwable in cause.
 */
package app.flow;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.CoroutineContext;

public final class ExceptionContext implements CoroutineContext {
    public final CoroutineContext delegate;
    public final Throwable cause;

    public ExceptionContext(Throwable th, CoroutineContext coroutineContext) {
        this.delegate = coroutineContext;
        this.cause = th;
    }

    @Override // kotlin.coroutines.CoroutineContext
    public final Object fold(Object obj, Function2 function2) {
        // fold visits only the delegate's elements; cause is not an element and is never passed to
        // the function.
        return this.delegate.fold(obj, function2);
    }

    @Override // kotlin.coroutines.CoroutineContext
    public final CoroutineContext.Element get(CoroutineContext.Key key) {
        return this.delegate.get(key);
    }

    @Override // kotlin.coroutines.CoroutineContext
    public final CoroutineContext minusKey(CoroutineContext.Key key) {
        return this.delegate.minusKey(key);
    }

    @Override // kotlin.coroutines.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        // Like minusKey, this returns the delegate's own result, so the combined context no longer
        // carries cause; only this wrapper keeps it.
        return this.delegate.plus(coroutineContext);
    }
}
