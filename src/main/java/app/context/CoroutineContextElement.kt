package app.context

/**
 * A member lookup of a type: [EmptyContext] finds nothing, [IntersectionContext] looks through several.
 */
interface CoroutineContextElement
