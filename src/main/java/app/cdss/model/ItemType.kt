package app.cdss.model

/**
 * The kind of value a rule option holds.
 */
enum class ItemType {
    TEXT,
    LIST,
    INTEGER,
    DECIMAL,
    XML,
    BOOLEAN,
    UNKNOWN
}
