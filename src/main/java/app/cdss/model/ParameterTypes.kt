package app.cdss.model

/**
 * The value type of a device parameter.
 */
enum class ParameterTypes {
    UNKNOWN,
    STRING,
    NUMERIC,
    DATE
}
