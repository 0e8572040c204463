package app.reflect.functions

import app.reflect.model.ValueParameter

/**
 * Stateless predicate. The constructor is private, so callers share the single instance.
 */
class DeclaresDefaultValueReference private constructor() : (ValueParameter) -> Boolean {
    override fun invoke(p: ValueParameter) = p.declaresDefaultValue()

    companion object {
        val instance = DeclaresDefaultValueReference()
    }
}
