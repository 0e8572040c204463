/*
 * Constants shared by the semaphore code. There are two sizes, each from b_2.l with 100 or 16, 12
 * and a named key, and four DispatchListener markers named PERMIT, TAKEN, BROKEN and CANCELLED.
 */
package app.semaphore;

import app.fennelia.ui.DispatchListener;

import V7.b_2;

public abstract class SemaphoreConstants {
    public static final int maxSpinCycles = b_2.l(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");

    public static final DispatchListener permitState = new DispatchListener(24, "PERMIT");

    public static final DispatchListener takenState = new DispatchListener(24, "TAKEN");

    public static final DispatchListener brokenState = new DispatchListener(24, "BROKEN");

    public static final DispatchListener cancelledState = new DispatchListener(24, "CANCELLED");

    /**
     * Sets the length of each SemaphoreSegment's slot array, and is the value its f() reports.
     */
    public static final int segmentSize = b_2.l(16, 12, "kotlinx.coroutines.semaphore.segmentSize");
}
