/*
 * Wraps a Throwable as a value; toString delegates to it and throws NullPointerException if it is
 * null.
 */
package app.collections3;

public final class ThrowableHolder {
    public final Throwable throwable;

    @Override
    public final String toString() {
        return this.throwable.toString();
    }

    public ThrowableHolder(Throwable throwable) {

        this.throwable = throwable;
    }

}
