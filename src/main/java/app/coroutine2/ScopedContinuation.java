package app.coroutine2;

import app.coroutine.base.ScopedCoroutineBase;
import app.util6.ToastUtils;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class ScopedContinuation extends ScopedCoroutineBase {

    @Override
    public final Object invokeSuspend(Object result){
        // The result goes through throwOnFailure before it is passed through unchanged, the same
        // as in UnitContinuation.
        ToastUtils.throwOnFailure(result);
        return result;
    }

    /**
     * @param completion - The completion continuation.
     * @param context - Scope context.
     */
    public ScopedContinuation(Continuation completion, CoroutineContext context){
        // Hands the scope context to the base class together with the completion.
        super(completion, context);
    }

}
