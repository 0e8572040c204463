package alarmstats;

import java.util.ArrayList;

/**
 * The alarm statistics of one patient from startDateTime on; -1 means no start was sent.
 */
public final class PelleTix {
    public String patientRef = "";
    public long startDateTime = -1L;
    public final ArrayList<DeviceEventStat> deviceEventStats = new ArrayList<>();
}
