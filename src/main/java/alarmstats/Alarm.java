package alarmstats;

/**
 * One alarm of a device in the alarm statistics: how often and how long it sounded at each
 * priority.
 */
public final class Alarm {
    public String description = "";
    public int lowCounter = 0;
    public int medCounter = 0;
    public int highCounter = 0;
    public int lowSeconds = 0;
    public int medSeconds = 0;
    public int highSeconds = 0;
}
