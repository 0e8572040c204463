package descriptors

/**
 * Decides how the annotations that are read get shown; DEFAULT shows them as they are.
 */
interface Presenter {
    companion object {
        @JvmField
        val DEFAULT: Presenter = object : Presenter {}
    }
}
