package app.cdss.model

/**
 * The value type of a key-value rule option.
 */
enum class DataType {
    UNKNOWN,
    STRING,
    LIST,
    BOOLEAN,
    NUMERIC,
    NUMERIC_DECIMAL
}
