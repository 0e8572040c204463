package typesystem

import app.contract.DataSource
import types.ErrorProjection
import types.TypeArgument
import types.TypeCheckItem
import types.TypeSubstitution

class CapturedTypeSubstitution : TypeSubstitution() {
    override fun substitute(key: TypeCheckItem): TypeArgument? {
        // Keys that are not a DataSource have no substitution, so null is returned.
        val source = (key as? DataSource)?.source ?: return null
        // A star projection is replaced by a projection (kind 3) of its type
        return if (source.isStarProjection)
            ErrorProjection(3, source.type)
        else source
    }
}
