package app.coroutine2;

import app.coroutine.base.CoroutineBase;
import app.util6.ToastUtils;

import kotlin.coroutines.Continuation;

public final class UnitContinuation extends CoroutineBase {

    @Override
    public final Object invokeSuspend(Object result){
        // The result goes through throwOnFailure first; only then is it returned unchanged.
        ToastUtils.throwOnFailure(result);
        return result;
    }


    /**
     * @param completion - The completion continuation.
     */
    public UnitContinuation(Continuation completion){
        super(completion);
    }
}
