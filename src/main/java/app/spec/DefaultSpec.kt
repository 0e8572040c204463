package app.spec

/**
 * A saved-state spec slot left at its default.
 */
class DefaultSpec private constructor() {
    companion object {
        @JvmField
        val DEFAULT = DefaultSpec()
    }
}
