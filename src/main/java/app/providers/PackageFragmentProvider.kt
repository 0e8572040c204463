package app.providers

import app.scope2.LazyPackageFragment
import kotlin.reflect.jvm.internal.impl.name.FqName

/**
 * Gives the fragments that hold the classes of a package.
 */
interface PackageFragmentProvider {
    fun getPackageFragments(fqName: FqName): List<LazyPackageFragment>
}
