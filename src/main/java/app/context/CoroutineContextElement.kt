package app.context

/**
 * A scope in which the members of a type are looked up.
 */
interface CoroutineContextElement
