package app.contract

import app.context.CoroutineContextElement
import app.types.AbstractType
import app.types.KotlinFlexibleType
import app.types.TypeArgument

/**
 * A captured type argument: [projection] behind its [wrapper], nullable or not.
 */
class ContractedTypeArgument(
    val projection: TypeArgument,
    val wrapper: TypeArgumentWrapper,
    val nullable: Boolean,
    val attributes: KotlinFlexibleType
) : AbstractType() {

    override fun toContextElement(): CoroutineContextElement = (projection.innerType() as AbstractType).toContextElement()
}
