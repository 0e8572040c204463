package app.descriptors

/**
 * A declared type parameter; [depth] is the projection kind it was declared with.
 */
interface TypeParameterDescriptor {
    fun depth(): Int
}
