/*
 * Function object that returns an iterator over any ArrayList, elements untyped.
 */
package app.iterator

object ArrayListIteratorRef : (ArrayList<*>) -> Iterator<*> {
    override fun invoke(p1: ArrayList<*>) = p1.iterator() }
