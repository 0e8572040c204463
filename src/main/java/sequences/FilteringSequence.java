/*
 * Stores a source sequence, a predicate and a flag for predicate results. Each iterator call makes
 * a fresh FilteringIterator over this object, which holds no iteration state itself.
 */
package sequences;

import functions.Function1;

import java.util.Iterator;

public final class FilteringSequence implements Sequence {
    public final Sequence sequence;
    public final boolean sendWhenPredicateResultIsNull;
    public final Function1 predicate;

    public FilteringSequence(Sequence sequence, boolean sendWhenPredicateResultIsNull, Function1 predicate) {
        this.sequence = sequence;
        this.sendWhenPredicateResultIsNull = sendWhenPredicateResultIsNull;
        this.predicate = predicate;
    }

    @Override
    public final Iterator iterator() {
        return new FilteringIterator(this);
    }
}
