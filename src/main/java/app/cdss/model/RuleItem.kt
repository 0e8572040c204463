/*
 * Holds one key/value entry with its data type, optional numeric bounds and a validation state
 * that KeyValueRule.isKnownType sets.
 */
package app.cdss.model

/**
 * The no-argument constructor leaves every field at its default.
 */
class RuleItem() {
    val typeName: String = RuleItem::class.java.simpleName
    var state: KeyValueError? = null
    var key: String = ""
    var value: String = ""
    var label: String = ""
    var type: DataType = DataType.UNKNOWN
    var listData: ArrayList<LabeledValue> = arrayListOf()
    var minValue: Double? = null
    var maxValue: Double? = null
    var position: Int = 0

    constructor(key: String, label: String, value: String, type: DataType, position: Int, minValue: Double?, maxValue: Double?) : this() {
        this.key = key
        this.label = label

        when (type) {
            DataType.NUMERIC, DataType.NUMERIC_DECIMAL -> {
                // Numeric values accept a decimal comma: every comma becomes a dot, so "3,5" is
                // stored as "3.5"; other types keep the text as given.
                this.value = if (value.contains(",")) {
                    value.replace(",", ".")
                } else {
                    value
                }
            }
            else -> {
                this.value = value
            }
        }
        this.type = type
        this.minValue = minValue
        this.maxValue = maxValue
        this.position = position
    }

    override fun toString(): String {
        return String.format("{%s} type: %s, key: %s, value: %s, listData: %s", typeName, type, key, value, listData)
    }
}
