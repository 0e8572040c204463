package app.scope2

import app.reflect.JavaClassRef
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * The classes of one package: their entries, read when first asked for, and the scope that
 * resolves a class of the package by name.
 */
class LazyPackageFragment(val fqName: FqName, val scope: Scope, loadEntries: () -> Map<String, Any?>) {
    val lazyEntries: Lazy<Map<String, Any?>> = lazy(loadEntries)

    /** The scope of the package, over the resolver of its own classes. */
    class Scope(val innerScope: ClassResolver)

    fun interface ClassResolver {
        fun resolveClassifier(name: Name, javaClass: JavaClassRef): ClassDescriptor?
    }

    override fun toString(): String = "Lazy package fragment: $fqName"

    companion object {
        @JvmField
        val delegatedProperties: Array<KProperty<*>> = arrayOf(LazyPackageFragment::lazyEntries)
    }
}
