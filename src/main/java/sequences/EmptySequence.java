/*
 * Shared stateless singleton: iteration uses Kotlin's EmptyIterator, and drop returns EMPTY itself
 * for any n, negative ones included.
 */
package sequences;

import kotlin.collections.EmptyIterator;

import java.util.Iterator;

// Sequence with no elements.
public final class EmptySequence implements Sequence, DroppableSequence {
    public static final EmptySequence EMPTY = new EmptySequence();

    @Override
    public final Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }

    @Override
    public final Sequence drop(int n) {
        return EMPTY;
    }
}
