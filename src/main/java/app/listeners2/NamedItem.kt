package app.listeners2

import okhttp3.internal.concurrent.TaskQueue

/**
 * Item with a name and an enabled flag, optionally attached to a [TaskQueue].
 */
abstract class NamedItem {
    /**
     * Name and enabled are fixed at construction. Parent and timestamp can change later, and
     * timestamp starts at -1.
     */
    val name: String
    val enabled: Boolean

    var parent: TaskQueue? = null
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
