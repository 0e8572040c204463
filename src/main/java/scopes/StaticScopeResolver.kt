package scopes

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor

/**
 * Finds the scope that holds a class's static members, or null when the class has none.
 */
fun interface StaticScopeResolver {
  fun getStaticScope(descriptor: ClassDescriptor): Any?
}
