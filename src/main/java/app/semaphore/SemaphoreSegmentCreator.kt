/*
 * Function value that builds a SemaphoreSegment from an id and the previous segment, which may be
 * null, passing 0 as the third argument.
 */
package app.semaphore

internal val SemaphoreSegmentCreator: kotlin.jvm.functions.Function2<kotlin.Long, app.semaphore.SemaphoreSegment?, app.semaphore.SemaphoreSegment> = object : kotlin.jvm.functions.Function2<kotlin.Long, app.semaphore.SemaphoreSegment?, app.semaphore.SemaphoreSegment> {
  override fun invoke(id: kotlin.Long, prev: app.semaphore.SemaphoreSegment?): app.semaphore.SemaphoreSegment {
    return SemaphoreSegment(id, prev, 0)
  }
}
