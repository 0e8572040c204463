package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Iterates a FilteringSequence: yields the values whose predicate result equals the sequence's
 * sendWhenPredicateResultIsNull flag, looking one value ahead.
 */
public final class FilteringIterator implements Iterator, KMappedMarker {
    public final FilteringSequence owner;
    public final Iterator iterator;
    /** -1 while the next value is not looked for yet, 0 at the end, 1 when nextItem holds it. */
    public int nextState = -1;
    public Object nextItem;

    public FilteringIterator(FilteringSequence owner) {
        this.owner = owner;
        this.iterator = owner.sequence.iterator();
    }

    public final void calcNext() {
        while (this.iterator.hasNext()) {
            Object item = this.iterator.next();
            if (((Boolean) this.owner.predicate.invoke(item)) == this.owner.sendWhenPredicateResultIsNull) {
                this.nextItem = item;
                this.nextState = 1;
                return;
            }
        }
        this.nextState = 0;
    }

    @Override
    public final boolean hasNext() {
        if (this.nextState == -1) {
            calcNext();
        }
        return this.nextState == 1;
    }

    @Override
    public final Object next() {
        if (this.nextState == -1) {
            calcNext();
        }
        if (this.nextState == 0) {
            throw new NoSuchElementException();
        }
        Object result = this.nextItem;
        this.nextItem = null;
        this.nextState = -1;
        return result;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
