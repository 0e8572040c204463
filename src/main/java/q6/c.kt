/*
 * Continuation base that stores a coroutine context and caches its intercepted form. intercepted()
 * asks the element under o6.c.f to intercept this once, and keeps this when there is no such
 * element. releaseIntercepted passes a cached value other than this to that element's release
 * method, then sets the cache to b_2.f.
 */
package q6

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

internal abstract class c : a_2 {
    /**
     * With a null completion, _context stays null and reading context then throws.
     */
    constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    constructor(completion: Continuation<Any?>?, context: CoroutineContext?) : super(completion) {
        _context = context
    }

    private val _context: CoroutineContext?

    override val context: CoroutineContext
        get() = _context!!

    @Transient
    private var intercepted: Continuation<Any?>? = null

    fun intercepted(): Continuation<Any?> =
        intercepted
            ?: ((context[o6.c.f] as o6.d_2?)?.interceptContinuation(this) ?: this)
                .also { intercepted = it }

    override fun releaseIntercepted() {
        val intercepted = intercepted
        if (intercepted != null && intercepted !== this) {
            (context[o6.c.f]!! as o6.d_2).releaseInterceptedContinuation(intercepted)
        }
        this.intercepted = b_2.f
    }
}
