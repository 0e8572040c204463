/*
 * A predicate that reports whether a value parameter descriptor declares a default value, shared
 * through one companion instance.
 */
package app.reflect.functions

import kotlin.reflect.jvm.internal.impl.descriptors.ValueParameterDescriptor

class DeclaresDefaultValueReference private constructor() : (ValueParameterDescriptor) -> Boolean {
    override fun invoke(p: ValueParameterDescriptor) = p.declaresDefaultValue()

    companion object {
        val instance = DeclaresDefaultValueReference()
    }
}
