package app.flow

import kotlinx.coroutines.flow.FlowCollector

// Suspend function that emits each value into this collector
fun FlowCollector<Any?>.emitSuspendLambda(): suspend (Any?) -> Unit = { value ->
    emit(value)
}
