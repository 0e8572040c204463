package app.rope

/**
 * One piece of a rope of bytes: a flat leaf, or a [RopeConcat] of two pieces.
 */
abstract class RopeNode {
    abstract fun size(): Int

    open val isLeaf: Boolean
        get() = true
}
