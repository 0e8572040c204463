/*
 * Keeps AsyncTimeout entries in a binary min-heap by deadline inside the nodes array, using slots
 * 1 to size. siftUp seats a node by climbing toward the root. remove takes out any node by moving
 * the last entry into its slot and sifting that entry down or up. Each entry's heapIndex tracks
 * its slot, with -1 marking an entry outside the heap.
 */
package app.modules2

import kotlin.reflect.jvm.internal.impl.resolve.calls.inference.CapturedType
import app.scan2.Coordinate
import app.timeout.AsyncTimeout

// 1-based binary min-heap ordered by deadline
class TimerHeap {
    var size = 0
    @JvmField
    var nodes: Any? = null

    constructor()
    constructor(nodes: CapturedType?, size: Int) {
        this.nodes = nodes
        this.size = size
    }

    constructor(size: Int, coordinate: Coordinate) {
        this.size = size
        nodes = arrayOf(coordinate)
    }

    constructor(size: Int, vararg coordinates: Coordinate) {
        this.size = size
        nodes = coordinates
    }

    @Suppress("UNCHECKED_CAST")
    private fun nodeArray(): Array<AsyncTimeout?> {
        return nodes as Array<AsyncTimeout?>
    }

    /**
     * Parents later than node move down into the hole. Example: from index 5 it checks parent 2,
     * then 1, and stops at the root because 1 shr 1 is 0.
     */
    fun siftUp(index: Int, node: AsyncTimeout) {
        var index = index
        val nodes = nodeArray()
        while (index shr 1 != 0) {
            val parent = nodes[index shr 1]!!
            // Comparing the difference instead of the raw values keeps the order correct across
            // Long overflow, as long as deadlines lie within half the range.
            if (node.deadline - parent.deadline < 0) {
                nodes[index] = parent
                parent.heapIndex = index
                index = index shr 1
            } else {
                break
            }
        }
        nodes[index] = node
        node.heapIndex = index
    }

    fun remove(node: AsyncTimeout) {
        val nodes = nodeArray()
        val heapIndex = node.heapIndex
        // Throws IllegalArgumentException for an entry not in the heap.
        require(heapIndex != -1)
        val tip = nodes[size]
        tip!!
        node.heapIndex = -1
        nodes[size] = null
        size--

        if (node === tip) return

        // The last entry fills the hole: it sinks if it is later than the removed node, rises if
        // earlier, and stays if equal.
        val compare = tip.deadline - node.deadline
        when {
            compare == 0L -> {
                nodes[heapIndex] = tip
                tip.heapIndex = heapIndex
            }
            compare > 0L -> {
                var index = heapIndex
                while (true) {
                    val childIndex = index shl 1
                    val child = when {
                        childIndex + 1 <= size -> {
                            val left = nodes[childIndex]!!
                            val right = nodes[childIndex + 1]!!
                            // The earlier child is chosen; ties choose the right one.
                            if (right.deadline - left.deadline > 0) left else right
                        }
                        childIndex <= size -> {
                            nodes[childIndex]!!
                        }
                        else -> break
                    }
                    if (child.deadline - tip.deadline < 0) {
                        val childHeapIndex = child.heapIndex
                        nodes[index] = child
                        child.heapIndex = index
                        index = childHeapIndex
                    } else {
                        nodes[index] = tip
                        tip.heapIndex = index
                        return
                    }
                }
                nodes[index] = tip
                tip.heapIndex = index
            }
            else -> {
                siftUp(heapIndex, tip)
            }
        }
    }
}
