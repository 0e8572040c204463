package sequences;

import kotlin.coroutines.Continuation;

/**
 * Each value arrives paired with a continuation.
 */
public abstract class ValueConsumer {
    public abstract void accept(Object value, Continuation continuation);
}
