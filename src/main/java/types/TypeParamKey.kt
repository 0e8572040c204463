package types

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.ErasureTypeAttributes

/**
 * The type parameter and attributes that an erased upper bound is computed and kept for.
 */
data class TypeParamKey(val typeParameter: TypeParameterDescriptor, val typeAttr: ErasureTypeAttributes)
