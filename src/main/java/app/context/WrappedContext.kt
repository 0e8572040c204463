package app.context

/**
 * Member lookup of an intersection, through the [wrapped] lookup of its parts.
 */
class WrappedContext(val wrapped: CoroutineContextElement) : CoroutineContextElement
