package metadata

/**
 * Receives the elements of one array argument of an annotation, then visitEnd.
 */
interface ArrayVisitor {
    fun visitEnd()
}
