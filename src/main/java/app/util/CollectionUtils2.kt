package app.util

/**
 * Collection helpers for Java and Kotlin callers.
 */
object CollectionUtils2 {
    /** A sorted copy of [items]; an empty or one-element collection gives a plain copy. */
    @JvmStatic
    fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)

    @JvmStatic
    fun <T> sortedCopy(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)

    /** The only element of [items]; throws when there are none or more than one. */
    @JvmStatic
    fun <T> single(items: Iterable<T>): T = items.single()
}
