package app.lazy2;

import java.io.Serializable;

import kotlin.Lazy;

/**
 * Lazy that is always initialized and holds null.
 */
public final class NullLazy implements Lazy, Serializable {
    /**
     * Reports itself as initialized, so callers read getValue directly, which always returns null.
     */
    public final boolean isInitialized() {
        return true;
    }

    @org.jetbrains.annotations.Nullable
    public final Object getValue() {
        return null;
    }

    public final String toString() {
        return "null";
    }
}
