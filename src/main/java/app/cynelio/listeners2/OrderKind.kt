package app.cynelio.listeners2

/**
 * The kind of a medication order.
 */
enum class OrderKind {
    UNKNOWN,
    STANDARD
}
