package app.flow.core

import app.flow.SafeCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.coroutineContext

/**
 * Flow that runs [block] on a [SafeCollector] wrapping the downstream collector.
 * The intercepted continuation of the safe collector is released once [block] finishes or fails.
 */
public class SafeFlow<T>(
    private val block: suspend FlowCollector<T>.() -> Unit
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            safeCollector.block()
        } finally {
            // This runs in finally, so the intercepted continuation is released even when block
            // throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }
}
