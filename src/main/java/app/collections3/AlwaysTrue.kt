/*
 * Function object whose invoke returns true for every argument, null included.
 */
package app.collections3

import kotlin.jvm.internal.Lambda

object AlwaysTrue : Lambda<Boolean>(1), Function1<Any?, Boolean> {
    override fun invoke(o: Any?): Boolean {
        return true
    }
}
