/*
 * A Kotlin continuation bound to the given coroutine context; resuming it rethrows a failed result
 * and otherwise returns the result value unchanged.
 */
package app.coroutine2;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ScopedContinuation extends ContinuationImpl {

    @Override
    public final Object invokeSuspend(Object result){
        // A failed Result carries its exception, which is rethrown here.
        ResultKt.throwOnFailure(result);
        return result;
    }

    /**
     * @param completion - The completion continuation.
     * @param context - Scope context.
     */
    public ScopedContinuation(Continuation completion, CoroutineContext context){
        super(completion, context);
    }

}
