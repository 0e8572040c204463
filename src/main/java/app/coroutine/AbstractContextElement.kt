/*
 * Lets a single context element act as a one-entry coroutine context. Key lookup, key removal and
 * merging are handed to ShareHelper, which builds CombinedContext chains once a second element is
 * added.
 */
package app.coroutine

import kotlin.coroutines.CoroutineContext

/**
 * Base class for context elements with a fixed key.
 */
abstract class AbstractContextElement(
    override val key: CoroutineContext.Key<*>
) : CoroutineContext.Element {

   public override fun <R> fold(
        initial: R,
        operation: (R, CoroutineContext.Element) -> R
    ): R {
        return operation(initial, this)
    }

    public override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {

        return ShareHelper.getElement(this, key)
    }

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {


        return ShareHelper.minusKey(this, key)

    }


    public override operator fun plus(context: CoroutineContext): CoroutineContext {
        // This element comes first and the argument's entries are appended after it, so a same-key
        // entry from the argument replaces this one.
        return ShareHelper.plus(context, this)
    }
}
