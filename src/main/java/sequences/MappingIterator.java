/*
 * Iterates an owning MappingSequence lazily, applying its transformer to each source element as
 * next is called.
 */
package sequences;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;

public final class MappingIterator implements Iterator, KMappedMarker {

    public final Iterator sourceIterator;
    public final MappingSequence owner;

    public MappingIterator(MappingSequence owner) {
        this.owner = owner;
        // The source iterator is taken once here, and both hasNext and next then read from it.
        this.sourceIterator = owner.sequence.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.sourceIterator.hasNext();
    }

    @Override
    public final Object next() {
        return this.owner.transformer.invoke(sourceIterator.next());
    }

    @Override
    public final void remove() {
        // Removal is always refused, which keeps the mapped view read-only.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
