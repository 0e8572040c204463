/*
 * Base for lambda objects with a fixed arity of 2. toString renders it as a lambda when it has no
 * completion and as a continuation otherwise.
 */
package q6

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class g(
    completion: Continuation<Any?>?
) : f(completion), FunctionBase<Any?> {

    override val arity: Int = 2

    override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
}
