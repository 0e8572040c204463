package app.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

/**
 * Suspend functions take a trailing Continuation, so this reference fits Function3.
 */
object EmitFunctions {
    // FlowCollector.emit as a (collector, value, continuation) function
    @Suppress("UNCHECKED_CAST")
    val EMIT = FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
}
