package app.collections;

/**
 * Thrown when a value matches none of the cases that a branch handles, or when input is left over
 * after a document was read.
 */
public final class ExhaustiveStateException extends IllegalStateException {
    public ExhaustiveStateException(int code) {
        super("No case matched (code " + code + ")");
    }

    public ExhaustiveStateException(String message) {
        super(message);
    }
}
