package app.common

/**
 * Shared default values.
 */
object Defaults {
    /** The target of a callback that is built with no screen of its own. */
    @JvmField
    val TARGET = Any()
}
