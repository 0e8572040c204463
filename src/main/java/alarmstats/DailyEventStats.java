package alarmstats;

import java.util.ArrayList;

/**
 * The alarm totals of one device of a patient, with its single alarms.
 */
public final class DailyEventStats {
    public String deviceName = "";
    public String deviceType = "";
    public String deviceSubType = "";
    public int totalLowCounter = 0;
    public int totalMedCounter = 0;
    public int totalHighCounter = 0;
    public int totalLowSeconds = 0;
    public int totalMedSeconds = 0;
    public int totalHighSeconds = 0;
    public final ArrayList<Alarm> alarms = new ArrayList<>();
}
