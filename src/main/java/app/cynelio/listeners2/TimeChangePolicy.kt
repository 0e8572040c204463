package app.cynelio.listeners2

/**
 * Whether the time of an action may be changed, and whether a change needs a note.
 */
enum class TimeChangePolicy {
    NO,
    YES_NOTE,
    ALWAYS
}
