/*
 * Groups a type parameter descriptor with its in-projection and out-projection types.
 */
package typesystem

import app.descriptors.TypeParameterDescriptor
import app.types.AbstractType

class TypeParameterProjections (
    val typeParameter: TypeParameterDescriptor,
    val inProjection: AbstractType,
    val outProjection: AbstractType,
)
