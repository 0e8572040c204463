/*
 * An int range that takes its bounds from IntProgression and exposes them through ClosedRange. Its
 * equality treats every empty range as one value: isEmpty, equals and hashCode agree on emptiness,
 * so empty ranges with different bounds are equal and share the hash -1.
 */
package app.range;

public final class IntRange2 extends IntProgression implements ClosedRange {
    public static final IntRange2 EMPTY = new IntRange2(1, 0, 1);

    @Override
    public final Comparable getStart() {
        return start;
    }
    @Override
    public final Comparable getEndInclusive() {
        return end;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange2) {
            // Only the bounds are compared, never the step, and the comparison is skipped when
            // both ranges are empty, so (5,3,1) equals EMPTY.
            if (!this.isEmpty() || !((IntRange2) other).isEmpty()) {
                IntRange2 otherRange = (IntRange2) other;

                if (this.start != otherRange.start || this.end != otherRange.end)
                    return false;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.isEmpty() ? -1 : 31 * this.start + this.end;
    }

    @Override
    public final boolean isEmpty() {
        return this.start > this.end;
    }

    @Override
    public final String toString() {
        int first = this.start;
        return "" + first + ".." + this.end;
    }

    public IntRange2(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

}
