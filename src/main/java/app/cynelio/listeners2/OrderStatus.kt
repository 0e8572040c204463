package app.cynelio.listeners2

/**
 * Where an order stands in its administration cycle.
 */
enum class OrderStatus {
    UNDEFINED,
    SCHEDULED,
    READY,
    EXPIRED,
    RUNNING,
    RUNNING_READY_UPDATE,
    RUNNING_EXPIRED_UPDATE,
    CONDITIONAL
}
