/*
 * Wraps a sequence with a non-negative count. drop adds to the count instead of nesting when the
 * sum fits in an int, and iteration is left to CountedIterator.
 */
package sequences;

import java.util.Iterator;

public final class CountedSequence implements Sequence, DroppableSequence {
    public final Sequence sequence;
    public final int count;

    public CountedSequence(Sequence sequence, int count) {
        this.sequence = sequence;
        this.count = count;
        if (count < 0) {
            String message = "count must be non-negative, but was " + count + ".";
            throw new IllegalArgumentException(message.toString());
        }
    }

    @Override
    public final Sequence drop(int n) {
        // If count + n overflows, e.g. count Integer.MAX_VALUE and n 1, the sum turns negative and
        // this sequence is wrapped with n alone. A negative n that makes the sum negative throws
        // in the constructor.
        int newCount = this.count + n;
        if (newCount < 0) {
            return new CountedSequence(this, n);
        }
        return new CountedSequence(this.sequence, newCount);
    }

    @Override
    public final Iterator iterator() {
        return new CountedIterator(this);
    }
}
