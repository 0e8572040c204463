/*
 * A Kotlin continuation on the restricted base class, built from a completion alone; resuming it
 * rethrows a failed result and otherwise returns the value as is.
 */
package app.coroutine2;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

public final class UnitContinuation extends RestrictedContinuationImpl {

    @Override
    public final Object invokeSuspend(Object result){
        ResultKt.throwOnFailure(result);
        return result;
    }


    /**
     * @param completion - The completion continuation.
     */
    public UnitContinuation(Continuation completion){
        super(completion);
    }
}
