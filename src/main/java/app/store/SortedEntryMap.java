package app.store;

import app.collections.TreeEntrySet;

import java.util.AbstractMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * A map kept in key order; its entry set writes straight through to it.
 */
public final class SortedEntryMap extends AbstractMap {
    final TreeMap entries = new TreeMap();

    public final Object putEntry(Comparable key, Object value) {
        return this.entries.put(key, value);
    }

    @Override
    public Object put(Object key, Object value) {
        return putEntry((Comparable) key, value);
    }

    @Override
    public Object get(Object key) {
        return this.entries.get(key);
    }

    @Override
    public Object remove(Object key) {
        return this.entries.remove(key);
    }

    @Override
    public void clear() {
        this.entries.clear();
    }

    @Override
    public int size() {
        return this.entries.size();
    }

    @Override
    public Set entrySet() {
        return new TreeEntrySet(this, 2);
    }
}
