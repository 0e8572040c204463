/*
 * Mutable start, stop and error counts, each starting at zero.
 */
package recordingstatus;

public final class CollectCounters {
    public int startCount = 0;
    public int stopCount = 0;
    public int errorCount = 0;
}
