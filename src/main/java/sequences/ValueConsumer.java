package sequences;

import coroutines.ResumeCallback;

/**
 * Each value arrives paired with a ResumeCallback continuation.
 */
public abstract class ValueConsumer {
    public abstract void accept(Object value, ResumeCallback continuation);
}
