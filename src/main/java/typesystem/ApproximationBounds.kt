/*
 * An immutable pair of a lower and an upper bound of type T.
 */
package typesystem

data class ApproximationBounds<T>(val lower: T, val upper: T)
