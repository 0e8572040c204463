package app.cdss.model

/**
 * The value type of a key-value rule option; [id] is the view type of its row in the rule form.
 */
enum class DataType(val id: Int) {
    UNKNOWN(0),
    STRING(3),
    LIST(5),
    BOOLEAN(4),
    NUMERIC(1),
    NUMERIC_DECIMAL(2)
}
