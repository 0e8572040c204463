package beds;

/**
 * Marks the service as the holder of the ward's beds that the domain modules report to.
 */
public interface Bed {
}
