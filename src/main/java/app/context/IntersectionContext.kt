package app.context

/**
 * Member lookup over several [elements] at once, named [debugName].
 */
class IntersectionContext(val debugName: String, vararg val elements: CoroutineContextElement) : CoroutineContextElement {
    override fun toString(): String = debugName
}
