package typesystem

import kotlin.reflect.jvm.internal.impl.resolve.calls.inference.CapturedTypeConstructor
import kotlin.reflect.jvm.internal.impl.types.TypeConstructor
import kotlin.reflect.jvm.internal.impl.types.TypeConstructorSubstitution
import kotlin.reflect.jvm.internal.impl.types.TypeProjectionImpl
import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.types.TypeProjection

class CapturedTypeSubstitution : TypeConstructorSubstitution() {
    override fun get(key: TypeConstructor): TypeProjection? {
        // Keys that are not a captured type have no substitution, so null is returned.
        val source = (key as? CapturedTypeConstructor)?.projection ?: return null
        // A star projection is replaced by an out-projection of its type
        return if (source.isStarProjection)
            TypeProjectionImpl(Variance.OUT_VARIANCE, source.type)
        else source
    }
}
