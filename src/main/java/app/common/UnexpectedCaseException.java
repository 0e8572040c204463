package app.common;

/** Thrown when a switch meets a case that its code does not handle. */
public final class UnexpectedCaseException extends RuntimeException {
    public final int kind;

    public UnexpectedCaseException(int kind) {
        super("Unexpected case " + kind);
        this.kind = kind;
    }
}
