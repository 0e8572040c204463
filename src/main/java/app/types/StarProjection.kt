package app.types

/**
 * A type argument: [type] with the projection kind [kind].
 */
class StarProjection(val kind: Int, val type: Any?) : TypeArgument {

    constructor(type: Any?) : this(0, type)

    override fun projectionKind(): Int = kind

    override fun isRecursive(): Boolean = false

    override fun innerType(): Any? = type
}
