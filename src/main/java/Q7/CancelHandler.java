package Q7;

/**
 * A handler that a cancellable continuation is told to run.
 */
public interface CancelHandler {
}
