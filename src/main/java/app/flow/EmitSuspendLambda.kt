package app.flow

import app.flow.core.FlowCollector

// Suspend function that emits each value into this collector
fun FlowCollector<Any?>.emitSuspendLambda(): suspend (Any?) -> Unit = { value ->
    emit(value)
}
