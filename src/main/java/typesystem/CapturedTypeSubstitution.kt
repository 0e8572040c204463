package typesystem

import app.contract.DataSource
import kotlin.reflect.jvm.internal.impl.types.TypeProjectionImpl
import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.types.TypeProjection
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.TypeSubstitution

class CapturedTypeSubstitution : TypeSubstitution() {
    override fun substitute(key: KotlinType): TypeProjection? {
        // Keys that are not a DataSource have no substitution, so null is returned.
        val source = (key as? DataSource)?.source ?: return null
        // A star projection is replaced by an out-projection of its type
        return if (source.isStarProjection)
            TypeProjectionImpl(Variance.OUT_VARIANCE, source.type)
        else source
    }
}
