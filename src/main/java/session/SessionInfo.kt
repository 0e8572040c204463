package session

/**
 * One tracked session: its [key], whether it is active now, since when it is paused ([timestamp],
 * epoch milliseconds, 0 while not paused) and the worker that reports its changes.
 */
class SessionInfo(val key: String) {
    var isActive: Boolean = false
    var timestamp: Long = 0L
    var listener: Runnable? = null
}
