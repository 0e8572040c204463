package app.store;

import java.util.Iterator;

/**
 * Walks the entries of a SortedEntryMap in key order; remove takes the last one out of the map.
 */
public final class MapEntryIterator implements Iterator {
    private final Iterator delegate;

    public MapEntryIterator(SortedEntryMap map) {
        this.delegate = map.entries.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public Object next() {
        return this.delegate.next();
    }

    @Override
    public void remove() {
        this.delegate.remove();
    }
}
