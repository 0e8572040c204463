package app.fennelia.ui

import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.ReflectKotlinClass
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinClassFinder
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.MetadataVersion
import kotlin.reflect.jvm.internal.impl.name.ClassId

/**
 * kotlin-reflect's runtime class finder, in the form that [DispatchListener] held it; nothing calls it.
 */
class DispatchListenerCopies {
  /**
   * For package "a.b" and relative name "Outer.Inner" this loads "a.b.Outer$Inner", and in the
   * root package just "Outer$Inner". It returns null when the class cannot be loaded or the
   * factory gives no Kotlin class.
   */
  fun findClass(classId: ClassId, metadataVersion: MetadataVersion): KotlinClassFinder.Result? {
    // Nested classes are separated by '$' in runtime class names
    val className = classId.relativeClassName.asString().replace('.', '$')
    val fqName = if (!classId.packageFqName.isRoot) "${classId.packageFqName}.$className" else className
    val klass = try {
      Class.forName(fqName, false, javaClass.classLoader)
    } catch (e: ClassNotFoundException) {
      null
    }
    if (klass != null) {
      val kotlinClass = ReflectKotlinClass.create(klass)
      if (kotlinClass != null) {
        return KotlinClassFinder.Result.KotlinClass(kotlinClass, null)
      }
    }
    return null
  }
}
