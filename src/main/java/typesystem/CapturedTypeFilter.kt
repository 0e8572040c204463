/*
 * A predicate over captured types that accepts only those whose constructor is a DataSource.
 */
package typesystem

import app.contract.DataSource
import kotlin.reflect.jvm.internal.impl.resolve.calls.inference.CapturedType

object CapturedTypeFilter : (CapturedType) -> Boolean {
    override fun invoke(type: CapturedType): Boolean = type.constructor is DataSource
}
