package alarmstats;

/**
 * The number of alarms of each priority at one time of the statistics.
 */
public final class DeviceEventStat {
    public int highPriorityCount = 0;
    public int mediumPriorityCount = 0;
    public int lowPriorityCount = 0;
    public long dateTimeUtc = 0L;
}
