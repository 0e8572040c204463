/*
 * Immutable value object whose equality and hash depend only on inError.
 */
package app.cdss.model;

public final class KeyValueError {
    public final boolean inError;

    public KeyValueError(boolean inError) {
        this.inError = inError;
    }

    public boolean equals(Object result) {
        if (this == result) return true;
        if (!(result instanceof KeyValueError)) return false;
        KeyValueError other = (KeyValueError) result;

        // Same error state?
        return this.inError == other.inError;
    }

    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so equal objects
        // hash alike.
        return this.inError ? 1231 : 1237;
    }

    @Override
    public String toString() {
        return "KeyValueError(inError=" + this.inError + ")";
    }
}
