/*
 * Segment of atomic slots whose count is SemaphoreConstants.segmentSize, created with an id and
 * the previous segment, both passed on to t_2.
 */
package app.semaphore;

import V7.t_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

public final class SemaphoreSegment extends t_2 {
    public final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreConstants.segmentSize);

    public SemaphoreSegment(long id, SemaphoreSegment prev, int numSlots) {
        super(id, prev, numSlots);
    }

    // number of slots in this segment
    @Override
    public int f() {
        return SemaphoreConstants.segmentSize;
    }

    // marks the slot as cancelled
    @Override
    public void g(int index, CoroutineContext context) {
        // Stores the CANCELLED marker in the slot before calling h(), so h() already sees the slot
        // as cancelled.
        this.slots.set(index, SemaphoreConstants.cancelledState);
        h();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.c + ", hashCode=" + hashCode() + ']';
    }
}
