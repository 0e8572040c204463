/*
 * Acts as both a member provider and a member filter, with behaviour set only by kind. Every
 * provider method returns an empty list for any kind, so it contributes no functions, properties
 * or constructors. accept lets everything through for kind 1. For any other kind, it rejects
 * elements annotated with PlatformNames.PLATFORM_DEPENDENT_NAME. The companion holds one shared
 * instance for each kind from 0 to 3.
 */
package app.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotated

class ClassFilter(@JvmField val kind: Int) : MemberProvider, MemberFilter {

    companion object {
        @JvmField
        val EXCLUDE_ANNOTATED = ClassFilter(0)

        @JvmField
        val ACCEPT_ALL = ClassFilter(1)

        @JvmField
        val SUPERTYPES_ONLY = ClassFilter(2)

        @JvmField
        val SUBCLASSES_ONLY = ClassFilter(3)
    }

    override fun getFunctions(classDescriptor: ClassDescriptor): Collection<*> {
        return emptyList<Any>()
    }

    override fun getProperties(classDescriptor: ClassDescriptor): Collection<*> {
        return emptyList<Any>()
    }

    override fun accept(classDescriptor: ClassDescriptor, annotated: Annotated): Boolean {
        return when (kind) {
            1 -> true
            2 -> !annotated.annotations.hasAnnotation(PlatformNames.PLATFORM_DEPENDENT_NAME)
            else -> !annotated.annotations.hasAnnotation(PlatformNames.PLATFORM_DEPENDENT_NAME)
        }
    }

    override fun getConstructors(classDescriptor: ClassDescriptor): Collection<*> {
        return emptyList<Any>()
    }

    override fun getFunctionsByName(name: Name, classDescriptor: ClassDescriptor): Collection<*> {
        return emptyList<Any>()
    }
}
