/*
 * Looks up Throwable's public addSuppressed(Throwable) and getSuppressed methods by reflection
 * once, when the companion loads; each field stays null if no match exists.
 */
package app.errors2

import java.lang.reflect.Method

internal abstract class ThrowableSupport {
    companion object {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java
            .methods.firstOrNull { m ->
                (m.name == "addSuppressed" && m.parameterTypes.singleOrNull() == Throwable::class.java) }

        private val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { m -> (m.name == "getSuppressed") }

    }
}
