package app.cdss.model

/**
 * The kind of a CDSS rule's configuration, as the server's CustomData type gives it.
 */
enum class FormulaKind {
    UNKNOWN,
    RANGE,
    FORMULA,
    TABLE,
    KEY_AND_VALUE
}
