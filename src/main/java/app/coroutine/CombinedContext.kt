/*
 * Stores a coroutine context as a left-leaning chain: each node holds its newest element on the
 * right and the rest of the context on the left, ending in a plain element. Merging through plus
 * keeps at most one element per key, so get and minusKey can stop at the first match. fold visits
 * elements from oldest to newest, while get searches newest first. Equality and hashing ignore
 * order.
 */
package app.coroutine

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

class CombinedContext constructor(
    val left: CoroutineContext, val element: CoroutineContext.Element
) :
    CoroutineContext,
    Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext) return false
        // both chains must hold the same number of elements
        var size = 2
        // Size starts at 2, goes up once for each extra node in other and down once for each in
        // this; with [A, B, C] on both sides it goes 2, 3, back to 2.
        var cur: CombinedContext = other
        while (true) {
            cur = cur.left as? CombinedContext ?: break
            size++
        }
        cur = this@CombinedContext
        while (true) {
            cur = cur.left as? CombinedContext ?: break
            size--
        }
        if (size != 2) return false
        // every element of this context must be found in the other one
        cur = this
        while (true) {
            val element = cur.element
            if (other[element.key] != element) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                next as CoroutineContext.Element
                return other[next.key] == next
            }
        }
    }

    override fun <R> fold(
        initial: R,
        operation: (R, CoroutineContext.Element) -> R
    ): R = operation(left.fold(initial, operation),
        element)

    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            // Nodes are checked newest first, so the rightmost element with the key wins.
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun hashCode(): Int =
        left.hashCode() + element.hashCode()

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // Returning left at once relies on plus never leaving a second element with the same key
        // further left.
        if (element[key] != null) return left
        val newLeft = left.minusKey(key)
        return when {
            // Returning this when nothing was removed avoids a new node and lets callers see "no
            // change" by identity.
            newLeft === left -> this
            newLeft === EmptyContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    override operator fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyContext) this
        else context.fold<CoroutineContext>(this) { acc, element ->
            // drop any element with the same key before appending
            val filteredContext = acc.minusKey(element.key)
            // Example: [A, B] + B2 first removes B, leaving A, then appends B2 to give [A, B2].
            if (filteredContext === EmptyContext) element
            else CombinedContext(filteredContext, element)
        }

    override fun toString(): String =
        "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"
}
