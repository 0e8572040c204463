/*
 * Yields one value exactly once: pending starts true, and next sets it to false before returning,
 * so afterwards hasNext is false and next throws NoSuchElementException. hasNext behaves the same
 * for every kind. kind changes only what next returns and the message of the
 * UnsupportedOperationException that remove throws for every kind. Kinds 0 and 1 return the stored
 * value unchanged. KMappedMarker marks the iterator as read-only on the Kotlin side.
 */
package app.collections3;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.PackageReference;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Iterator over one value; kind picks the variant, kind 2 unwraps the value before returning it.
public final class SingletonIterator implements Iterator, KMappedMarker {
    public final Object value;

    public boolean pending;

    public final int kind;

    public SingletonIterator(final int kind, final Object value) {

        this.kind = kind;
        this.value = value;
        this.pending = true;

    }

    @Override
    public final boolean hasNext() {

        final boolean result;

        // All three branches read pending, so the result does not depend on kind.
        switch (kind) {
            case 0:
                result = pending;
                break;
            case 1:
                result = pending;
                break;
            default:
            {
                result = pending;
                break;
            }
        }

        return result;
    }

    @Override
    public final Object next() {

        switch (kind) {
            case 0:
            {

                // A second call on the same instance lands here; for example next then next throws
                // on the second call, for every kind.
                if (!pending) {
                    throw new NoSuchElementException();
                }

                pending = false;

                return value;
            }
            case 1:
            {

                if (!pending) {
                    throw new NoSuchElementException();
                }

                pending = false;

                return value;
            }
            default: {

                if (!pending) {
                    throw new NoSuchElementException();
                }

                pending = false;

                // Reached by every kind other than 0 and 1; a value that is not a PackageReference throws
                // ClassCastException here.
                return ((PackageReference)value).getJClass();

            }
        }

    }

    @Override
    public final void remove() {

        switch (kind) {
            case 0:
            {

                // Kind 0 throws with no message, while every other kind names the read-only
                // collection.
                throw new UnsupportedOperationException();
            }
            case 1:
            {

                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            default: {

                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }

    }
}
