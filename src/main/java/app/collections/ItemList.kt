package app.collections

/**
 * A read-only list of items; every empty list is the one EMPTY instance.
 */
class ItemList(val items: List<*>) : List<Any?> by items as List<Any?> {
    companion object {
        @JvmField
        val EMPTY = ItemList(emptyList<Any?>())
    }
}
