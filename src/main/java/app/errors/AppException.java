/*
 * Checked exception that wraps a cause, with or without a message.
 */
package app.errors;

public final class AppException extends Exception {
    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(Throwable cause) {
        super(cause);
    }
}
