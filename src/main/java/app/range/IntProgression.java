package app.range;

import kotlin.collections.IntIterator;
import kotlin.internal.ProgressionUtilKt;

/**
 * Integers from start to end by step; end is moved back to the last value the step reaches.
 */
public class IntProgression implements Iterable<Integer> {
    public final int start;
    public final int end;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.start = start;
        this.end = ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
        this.step = step;
    }

    public final int getFirst() {
        return this.start;
    }

    public final int getLast() {
        return this.end;
    }

    public final int getStep() {
        return this.step;
    }

    public boolean isEmpty() {
        return this.step > 0 ? this.start > this.end : this.start < this.end;
    }

    @Override
    public IntIterator iterator() {
        return new IntRangeIterator(this.start, this.end, this.step);
    }
}
