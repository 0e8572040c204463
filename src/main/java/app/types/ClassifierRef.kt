package app.types

import app.context.CoroutineContextElement

/**
 * A type computed on first use by [initializer], under the given thread safety [mode].
 */
class ClassifierRef(mode: LazyThreadSafetyMode, initializer: () -> Any?) : AbstractType() {

    val computed: AbstractType by lazy(mode) { initializer() as AbstractType }

    override fun toContextElement(): CoroutineContextElement = computed.toContextElement()
}
