package app.reflect

import kotlin.reflect.jvm.internal.impl.name.FqName

/**
 * A Java class looked up by the reflection code, and its fully qualified name.
 */
class JavaClassRef(val jClass: Class<*>) {
    fun getFqName(): FqName = FqName(jClass.canonicalName ?: jClass.name)
}
