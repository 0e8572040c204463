package core.sync

import com.squareup.moshi.JsonAdapter
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1

/**
 * A single JSON property binding: JSON name, adapter, model property, the optional model
 * constructor parameter and the property index.
 */
internal data class JsonBinding(
    val jsonName: String,
    val adapter: JsonAdapter<*>,
    val property: KProperty1<*, *>,
    val parameter: KParameter?,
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
