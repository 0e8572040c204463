package sequences;

import java.util.Iterator;

import functions.Function1;

/**
 * A sequence whose values are those of another sequence passed through a transformer.
 */
public final class MappingSequence implements Sequence {
    public final Sequence sequence;
    public final Function1 transformer;

    public MappingSequence(Sequence sequence, Function1 transformer) {
        this.sequence = sequence;
        this.transformer = transformer;
    }

    @Override
    public final Iterator iterator() {
        return new MappingIterator(this);
    }
}
