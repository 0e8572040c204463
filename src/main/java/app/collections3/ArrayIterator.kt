/*
 * Iterates the given array by delegating to its own iterator; remove throws
 * UnsupportedOperationException, so iteration is read-only.
 */
package app.collections3

import kotlin.jvm.internal.markers.KMappedMarker

/** Iterator for an Array of non-primitive objects */
class ArrayIterator(array: Array<Any?>) : MutableIterator<Any?>, KMappedMarker {
    val iterator = array.iterator()

    override fun remove() {
        throw UnsupportedOperationException()
    }

    override fun hasNext(): Boolean {
        return iterator.hasNext()
    }

    override fun next(): Any? {
        return iterator.next()
    }
}
