/*
 * The modification count is captured once, in the constructor. Both next and remove compare the
 * builder's current count against it, and remove then empties the whole builder through clear.
 */
package app.collections3;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Iterates the single element of an ArrayListBuilder and fails when the builder is modified meanwhile.
public final class ModCountIterator implements Iterator {
    public final ArrayListBuilder map;

    public final int expectedModCount;

    public boolean consumed;

    public ModCountIterator(final ArrayListBuilder map) {

        this.map = map;

        this.expectedModCount = ArrayListBuilder.initialModCount(map);

    }

    public final void checkModCount() {

        final ArrayListBuilder map = this.map;

        if (ArrayListBuilder.currentModCount(map) != this.expectedModCount) {
            throw new ConcurrentModificationException("ModCount: " + ArrayListBuilder.reportedModCount(map) + "; expected: " + this.expectedModCount);
        }
    }

    @Override
    public final boolean hasNext() {

        return !this.consumed;

    }

    @Override
    public final Object next() {

        if (this.consumed) {
            throw new NoSuchElementException();
        }

        // consumed is set before the check runs, so even when the check throws, hasNext afterwards
        // reports false and a second next throws NoSuchElementException.
        this.consumed = true;
        this.checkModCount();

        return map.element;

    }

    @Override
    public final void remove() {

        // remove does not require next to have been called first; it only checks the count and
        // then clears the builder.
        this.checkModCount();

        this.map.clear();
    }
}
