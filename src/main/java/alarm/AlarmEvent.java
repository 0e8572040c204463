package alarm;

/**
 * An alarm filter of a bed: the bed's alarms are held back for delayMinutes from startTime, in
 * seconds. A delay of 0 means no filter.
 */
public final class AlarmEvent {
    public String bedId = "";
    public long startTime = 0;
    public int delayMinutes = 0;
    public boolean active = false;
    /** The name shown for the event. */
    public String name = "";
    /** The number of ringing alarms; 0 means silenced. */
    public int count = 0;
}
