package app.collections3

/**
 * A list that keeps a single entry in [element] and switches to an array list from the second on.
 */
class ArrayListBuilder<E> : java.util.AbstractList<E>(), RandomAccess {

    @JvmField
    var element: Any? = null

    private var length = 0

    override val size: Int
        get() = length

    val count: Int
        get() = length

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): E {
        if (index < 0 || index >= length) throw IndexOutOfBoundsException("Index: $index, Size: $length")
        return if (length == 1) element as E else (element as ArrayList<E>)[index]
    }

    @Suppress("UNCHECKED_CAST")
    override fun add(element: E): Boolean {
        when (length) {
            0 -> this.element = element
            1 -> this.element = arrayListOf(this.element as E, element)
            else -> (this.element as ArrayList<E>).add(element)
        }
        length++
        modCount++
        return true
    }

    override fun clear() {
        element = null
        length = 0
        modCount++
    }

    @Suppress("UNCHECKED_CAST")
    override fun iterator(): MutableIterator<E> =
        if (length == 1) ModCountIterator(this) as MutableIterator<E> else super.iterator()

    companion object {
        @JvmStatic
        fun initialModCount(list: ArrayListBuilder<*>): Int = list.modCount

        @JvmStatic
        fun currentModCount(list: ArrayListBuilder<*>): Int = list.modCount

        @JvmStatic
        fun reportedModCount(list: ArrayListBuilder<*>): Int = list.modCount
    }
}
