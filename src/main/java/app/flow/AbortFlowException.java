/*
 * Cancellation that stops a flow early and carries the collector it belongs to; it records no
 * stack trace.
 */
package app.flow;

import kotlinx.coroutines.flow.FlowCollector;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    public final transient FlowCollector collector;

    public AbortFlowException(FlowCollector collector) {
        super("Flow was aborted, no more elements needed");
        this.collector = collector;
    }

    @Override // java.lang.Throwable
    public final Throwable fillInStackTrace() {
        // Replacing the trace with an empty one skips capturing call frames each time this
        // exception is built.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
