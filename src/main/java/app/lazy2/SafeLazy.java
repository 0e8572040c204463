/*
 * Computes a value on first getValue and caches it in the volatile field g. VALUE_UPDATER moves g
 * atomically away from the uninitialized marker. Racing threads may each run the initializer, but
 * only the first compareAndSet stores a value, and every caller then returns that stored value.
 */
package app.lazy2;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

public final class SafeLazy implements Lazy, Serializable {

/**
 * Cleared to null once a value is stored; when it is null, getValue simply returns g.
 */
public volatile Function0 initializer;
// name is looked up by VALUE_UPDATER
public volatile Object g = UNINITIALIZED_VALUE.INSTANCE;

/**
 * The field name string must match g exactly, or creating the updater fails when the class loads.
 */
public final static AtomicReferenceFieldUpdater VALUE_UPDATER
    = AtomicReferenceFieldUpdater.newUpdater(SafeLazy.class, Object.class, "g");

@Override
public boolean isInitialized() {
    return g != UNINITIALIZED_VALUE.INSTANCE;
}
@Override
public Object getValue() {
    Object value = g;
    UNINITIALIZED_VALUE uninitialized = UNINITIALIZED_VALUE.INSTANCE;
    if (value != uninitialized) {
        return value;
    } else {
        Function0 init = initializer;
        if (init != null) {
            // Runs with no lock held, so several threads may compute a value; the losers discard
            // theirs.
            Object invoke = init.invoke();
            // compareAndSet fails only when g already holds a value, so the loop exits after one
            // pass and the winner's value is returned below.
            do {
                if (VALUE_UPDATER.compareAndSet(this, uninitialized, invoke)) {
                    // Dropped after a win so the initializer and anything it captures can be
                    // collected.
                    initializer = null;
                    return invoke;
                }
            } while (VALUE_UPDATER.get(this) == uninitialized);
        }
        return g;
    } }
@Override
public String toString() {
    return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
}
}
