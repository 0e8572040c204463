package core.sync

import B0.q_2
import E6.o_2
import E6.u_2

/**
 * A single JSON property binding: JSON name, adapter, model property, the optional model
 * constructor parameter and the property index.
 */
internal data class JsonBinding(
    val jsonName: String,
    val adapter: q_2,
    val property: u_2,
    val parameter: o_2?,
    val propertyIndex: Int
) {
    /**
     * Overridden so the printed label reads "Binding" rather than the data class name, while
     * keeping the field order.
     */
    override fun toString(): String =
        "Binding(jsonName=" + jsonName + ", adapter=" + adapter + ", property=" + property +
            ", parameter=" + parameter + ", propertyIndex=" + propertyIndex + ")"
}
