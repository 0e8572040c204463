package sorting

import app.collections.KindComparator

/**
 * The orderings that lists share.
 */
object Sorting {
    /** Indications (FileEntry) by status. */
    @JvmField
    val kindComparator: Comparator<Any?> = KindComparator(9)
}
