/*
 * Walks an int sequence from first toward last by step and yields last as its final value. The
 * constructor decides emptiness from the sign of step, and nextInt stops only when the current
 * value equals end exactly.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    public final int step;
    public final int end;
    public boolean hasRemaining;
    public int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean hasElements = false;

        if (this.step > 0) {
            if (first <= last) {
                hasElements = true;
            }
        } else if (first >= last) {
            hasElements = true;
        }

        this.hasRemaining = hasElements;
        // An empty iterator parks next on end, so its first nextInt call throws at once.
        this.next = this.hasRemaining ? first : this.end;
    }

    @Override
    public final boolean hasNext() {
        return this.hasRemaining;
    }

    @Override
    public final int nextInt() {
        int value = this.next;
        // For example, 1 to 3 by 1 yields 1, 2 and 3, and the call after 3 throws.
        if (value == this.end) {
            if (!this.hasRemaining) {
                throw new NoSuchElementException();
            }

            this.hasRemaining = false;
        } else {
            this.next += this.step;
        }

        return value;
    }
}
