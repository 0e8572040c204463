/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package app.reedsolomon;

public final class ReedSolomonException extends Exception {
    public ReedSolomonException(String message) {
        super(message);
    }
}
