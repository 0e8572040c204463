package sequences;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Iterates a CountedSequence: skips its first count values, then yields the rest.
 */
public final class CountedIterator implements Iterator, KMappedMarker {
    public final Iterator iterator;
    public int left;

    public CountedIterator(CountedSequence owner) {
        this.iterator = owner.sequence.iterator();
        this.left = owner.count;
    }

    public final void drop() {
        while (this.left > 0 && this.iterator.hasNext()) {
            this.iterator.next();
            this.left--;
        }
    }

    @Override
    public final boolean hasNext() {
        drop();
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        drop();
        return this.iterator.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
