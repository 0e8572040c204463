package stats;

/**
 * The number of events counted on one day.
 */
public final class DailyEventStats {
    public int eventCount;
}
