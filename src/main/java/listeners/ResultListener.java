package listeners;

/**
 * Marks a receiver of the results that a dispatcher hands on.
 */
public interface ResultListener {
}
