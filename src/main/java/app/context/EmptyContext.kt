package app.context

/**
 * Member lookup that finds nothing.
 */
class EmptyContext private constructor() : CoroutineContextElement {
    companion object {
        @JvmField
        val INSTANCE = EmptyContext()
    }
}
