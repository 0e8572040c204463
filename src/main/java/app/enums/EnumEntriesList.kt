package app.enums

/**
 * Read-only list of the entries of an enum, in declaration order.
 */
class EnumEntriesList(private val entries: Array<out Enum<*>>) : AbstractList<Enum<*>>(), RandomAccess {

    override val size: Int
        get() = entries.size

    override fun get(index: Int): Enum<*> = entries[index]

    override fun contains(element: Enum<*>): Boolean = entries.getOrNull(element.ordinal) === element
}
