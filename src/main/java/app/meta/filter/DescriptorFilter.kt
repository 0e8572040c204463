/*
 * Tests a captured type by looking at the declaration its constructor points to, with the integer
 * mode choosing which test runs. The two shared companion instances fix mode 0 and mode 1, so
 * callers can pass them wherever a (CapturedType) -> Boolean is expected.
 */
package app.meta.filter

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.calls.inference.CapturedType
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.jvm.internal.Lambda

class DescriptorFilter(arity: Int, mode: Int) : Lambda<Boolean>(arity), (CapturedType) -> Boolean {
    @JvmField
    val mode: Int

    init {
        this.mode = mode;
    }

    override fun invoke(captured: CapturedType): Boolean {
        when (mode) {
            0 -> {
                // type parameters declared by a class
                val descriptor = captured.constructor.declarationDescriptor;
                // A type parameter declared by a function fails here, because its containing
                // declaration is not a class.
                return descriptor is TypeParameterDescriptor && descriptor.containingDeclaration is ClassDescriptor;
            }

            else -> {
                val descriptor = captured.constructor.declarationDescriptor;
                // Every mode other than 0 accepts any class or type parameter, wherever it is
                // declared.
                return descriptor is ClassDescriptor || descriptor is TypeParameterDescriptor;
            }
        }
    }

    companion object {

        @JvmField
        val propertyFilter: DescriptorFilter = DescriptorFilter(1, 0);

        @JvmField
        val containerFilter: DescriptorFilter = DescriptorFilter(1, 1);
    }
}
