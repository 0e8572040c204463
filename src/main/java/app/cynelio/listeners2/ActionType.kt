package app.cynelio.listeners2

/**
 * The kind of action that an order's details ask for.
 */
enum class ActionType {
    UNKNOWN,
    EXECUTE,
    UPDATE,
    STOP
}
