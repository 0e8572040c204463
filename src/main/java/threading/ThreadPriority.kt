package threading

/**
 * Priority of the worker thread that stores a taken picture; value is the thread priority it gets.
 */
enum class ThreadPriority(val value: Int) {
    LOW(Thread.MIN_PRIORITY), MEDIUM(Thread.NORM_PRIORITY), HIGH(Thread.MAX_PRIORITY)
}
