package timing

/**
 * Times how long each named screen stays open: one entry a name, and the names now running.
 */
class SessionTimer(val tag: String?) {
    val entries = HashMap<String, TimerEntry>()
    val activeEntries = HashMap<String, TimerEntry>()
}
