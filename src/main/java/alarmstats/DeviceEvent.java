package alarmstats;

import java.util.ArrayList;

/**
 * The device alarms of one patient in a time range; -1 marks a date that was not sent.
 */
public final class DeviceEvent {
    public String patientRef = "";
    public long startDate = -1L;
    public long endDate = -1L;
    public final ArrayList<DailyEventStats> dailyEventStats = new ArrayList<>();
}
