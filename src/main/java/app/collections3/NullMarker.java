/*
 * Marker object with no state; its only behavior is printing NULL_VALUE.
 */
package app.collections3;

public final class NullMarker {
    public NullMarker() {

    }

    @Override
    public final String toString() {
        return "NULL_VALUE";
    }
}
