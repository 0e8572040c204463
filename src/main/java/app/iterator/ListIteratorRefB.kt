/*
 * Function object returning an untyped iterator over the given List.
 */
package app.iterator

object ListIteratorRefB : (List<*>) -> Iterator<*> {
    override fun invoke(p1: List<*>) = p1.iterator()
}
