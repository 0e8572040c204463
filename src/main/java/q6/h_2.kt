/*
 * Like g, but the arity comes from the constructor and the class builds on c, so it carries a
 * context. toString renders a lambda when completion is null.
 */
package q6

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class h_2(
    public override val arity: Int,
    completion: Continuation<Any?>?
) : c(completion), FunctionBase<Any?> {

    override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
}
