/*
 * Gives subclasses a lazily created, softly held value that a LazyInitializer builds from the
 * class loader.
 */
package app.meta.runtime

import app.session.LazyInitializer
import kotlin.reflect.jvm.internal.ReflectProperties

abstract class RuntimeModuleDataHolder(classLoader: ClassLoader) {

    @JvmField
    val lazyModuleData = ReflectProperties.lazySoft(null, LazyInitializer(8, classLoader))
}
