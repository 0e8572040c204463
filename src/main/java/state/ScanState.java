/*
 * Holds mutable scan settings and counters; enabled is a nullable Boolean.
 */
package state;

public final class ScanState {
    public Boolean enabled;
    public int limit;
    public int errors;
    public int attempts;
    public int timeout;

    public ScanState() {
    }
}
