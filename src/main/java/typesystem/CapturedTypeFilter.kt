package typesystem

import app.contract.DataSource
import types.CapturedType

/**
 * Accepts a captured type only when its type constructor is a DataSource.
 */
object CapturedTypeFilter : (CapturedType) -> Boolean {
    override fun invoke(type: CapturedType): Boolean = type.typeConstructor is DataSource
}
