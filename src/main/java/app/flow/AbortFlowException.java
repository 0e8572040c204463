package app.flow;

import app.flow.core.FlowOwner;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    public final transient FlowOwner collector;

    public AbortFlowException(FlowOwner collector) {
        super("Flow was aborted, no more elements needed");
        this.collector = collector;
    }

    @Override // java.lang.Throwable
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
