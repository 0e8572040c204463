package app.types

import app.context.CoroutineContextElement

/**
 * A type of the type system; its members are looked up through [toContextElement].
 */
abstract class AbstractType {
    abstract fun toContextElement(): CoroutineContextElement
}
