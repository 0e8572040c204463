package alarms;

/** Label with a position */
public final class IndexedLabel {
    public int order;
    /**
     * Starts empty rather than null, so callers can append it directly.
     */
    public String label = "";
}
