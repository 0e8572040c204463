package app.coroutine

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

/**
 * This is the identity for plus: adding it changes nothing, and adding to it returns the other
 * context. Being a single object, it is tested with ===.
 */
object EmptyContext : CoroutineContext, Serializable {

    override fun <R> fold(initial: R, operation: (R, CoroutineElement) -> R): R = initial

    override operator fun get(key: CoroutineKey): CoroutineElement? = null

    override fun minusKey(key: CoroutineKey): CoroutineContext = this
    override fun plus(context: CoroutineContext): CoroutineContext = context
    override fun hashCode(): Int = 0
    override fun toString(): String = "EmptyCoroutineContext"
}
