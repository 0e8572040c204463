package app.listeners2

import java.util.logging.Logger

/**
 * Tasks waiting to run, each at its [NamedItem.timestamp] in nanoseconds; a runner takes them
 * one by one and reports each run back through [afterRun].
 */
class TaskQueue(val logger: Logger) {

    var runCount = 0

    private val waiting = ArrayList<NamedItem>()

    /**
     * The first task whose time has come, taken out of the queue; null when none is due.
     */
    fun awaitNext(): NamedItem? {
        val now = System.nanoTime()
        val due = waiting.filter { it.timestamp <= now }.minByOrNull { it.timestamp } ?: return null
        waiting.remove(due)
        return due
    }

    companion object {
        /**
         * Records a finished run of [task]: a task that completed normally and asks for another run
         * ([duration] is not -1) waits again, [duration] nanoseconds from now.
         */
        @JvmStatic
        fun afterRun(queue: TaskQueue, task: NamedItem, duration: Long, completedNormally: Boolean) {
            if (completedNormally && duration != -1L) {
                task.timestamp = System.nanoTime() + duration
                queue.waiting.add(task)
            }
        }
    }
}
