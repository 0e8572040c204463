package app.cdss.model

/**
 * The alarm level that a formula raises.
 */
enum class Priority {
    NONE,
    LOW,
    MEDIUM,
    HIGH
}
