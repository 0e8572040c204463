package app.flow

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

/**
 * Hands each value on to [collector], after checking that it is emitted from the coroutine that
 * collects the flow.
 */
class SafeCollector<T>(
    private val collector: FlowCollector<T>,
    private val collectContext: CoroutineContext
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val emitJob = currentCoroutineContext()[Job]
        val collectJob = collectContext[Job]
        check(emitJob === collectJob) {
            "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n" +
                "\t\tChild of $emitJob, expected child of $collectJob."
        }
        collector.emit(value)
    }

    /**
     * This collector holds no intercepted continuation, so there is nothing to release.
     */
    fun releaseIntercepted() {
    }
}
