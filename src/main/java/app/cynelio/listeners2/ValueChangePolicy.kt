package app.cynelio.listeners2

/**
 * Whether the value of an action may be changed, and whether a change needs a note.
 */
enum class ValueChangePolicy {
    NO,
    YES_NOTE,
    ALWAYS
}
