/*
 * Singleton function building a SemaphoreSegment from an id and the previous segment, with 0 as
 * the third argument.
 */
package app.semaphore

internal object SemaphoreSegmentFactory : Function2<Long, SemaphoreSegment?, SemaphoreSegment> {
    override fun invoke(id: Long, previous: SemaphoreSegment?): SemaphoreSegment {
        return SemaphoreSegment(id, previous, 0)
    }
}
