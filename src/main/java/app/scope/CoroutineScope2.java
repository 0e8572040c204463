package app.scope;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.CompletedExceptionally;

/**
 * A coroutine that runs a scoped block and resumes its caller's continuation with the block's
 * result when it completes.
 */
public abstract class CoroutineScope2 extends AbstractCoroutine implements CoroutineStackFrame {
    public final Continuation uCont;

    public CoroutineScope2(Continuation uCont, CoroutineContext context) {
        super(context, true, true);
        this.uCont = uCont;
    }

    @Override
    public final CoroutineStackFrame getCallerFrame() {
        return this.uCont instanceof CoroutineStackFrame ? (CoroutineStackFrame) this.uCont : null;
    }

    @Override
    public final StackTraceElement getStackTraceElement() {
        return null;
    }

    @Override
    protected final boolean isScopedCoroutine() {
        return true;
    }

    @Override
    public final boolean childCancelled(Throwable cause) {
        return onChildFailure(cause);
    }

    /** Called when a child fails; by default the failure is handled as by any job. */
    public boolean onChildFailure(Throwable cause) {
        return super.childCancelled(cause);
    }

    /** Cancels this coroutine with the given cause. */
    public final boolean cancelWith(Throwable cause) {
        return cancelCoroutine(cause);
    }

    @Override
    protected void afterCompletion(Object state) {
        IntrinsicsKt.intercepted(this.uCont).resumeWith(state instanceof CompletedExceptionally
                ? ResultKt.createFailure(((CompletedExceptionally) state).cause)
                : state);
    }

    @Override
    protected void afterResume(Object state) {
        resumeCaller(state);
    }

    private void resumeCaller(Object state) {
        this.uCont.resumeWith(state instanceof CompletedExceptionally
                ? ResultKt.createFailure(((CompletedExceptionally) state).cause)
                : state);
    }
}
