package app.timeout

/**
 * A timeout queued in a TimerHeap: its deadline in nanoseconds and its slot in the heap, -1 while
 * it is not queued.
 */
class AsyncTimeout(@JvmField var deadline: Long) {
    @JvmField
    var heapIndex: Int = -1
}
