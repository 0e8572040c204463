package app.cynelio.listeners2

/**
 * What an action on a medication order does.
 */
enum class ActionMode {
    UNDEFINED,
    EXECUTE,
    START,
    RESTART,
    STOP,
    MODIFY,
    PAUSE,
    CANCEL,
    CPOE
}
