package app.rope

/**
 * The rope made of [left] followed by [right].
 */
class RopeConcat(val left: RopeNode, val right: RopeNode) : RopeNode() {
    val totalSize: Int = left.size() + right.size()

    override fun size(): Int = totalSize

    override val isLeaf: Boolean
        get() = false

    companion object {
        /**
         * The least size of a balanced rope of each depth: the Fibonacci numbers from 1, 1, ending
         * with Int.MAX_VALUE.
         */
        @JvmField
        val minLengths: IntArray = run {
            val lengths = arrayListOf(1)
            var a = 1
            var b = 1
            while (b > 0) {
                lengths.add(b)
                val next = a + b
                a = b
                b = next
            }
            lengths.add(Int.MAX_VALUE)
            lengths.toIntArray()
        }
    }
}
