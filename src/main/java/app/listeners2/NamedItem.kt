package app.listeners2

/**
 * Item with a name and an enabled flag, optionally attached to a [TaskQueueInfo].
 */
abstract class NamedItem {
    /**
     * Name and enabled are fixed at construction. Parent and timestamp can change later, and
     * timestamp starts at -1.
     */
    val name: String
    val enabled: Boolean

    var parent: TaskQueueInfo? = null
    var timestamp: Long = -1L

    constructor(name: String, enabled: Boolean) {
        this.name = name
        this.enabled = enabled
    }

    public abstract fun getDuration(): Long

    /**
     * Only the name is printed.
     */
    final override fun toString(): String {
        return name
    }
}
