package app.session

import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.RuntimeModuleData

/**
 * Makes a value when it is first asked for. Kind 8 builds the runtime module data of the class
 * loader in target; any other kind holds target itself until then.
 */
class LazyInitializer(val kind: Int, val target: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        8 -> RuntimeModuleData.Companion.create(target as ClassLoader)
        else -> target
    }
}
