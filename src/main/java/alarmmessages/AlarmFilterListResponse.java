package alarmmessages;

import alarm.AlarmEvent;

import xml.CommandResponse;

import java.util.ArrayList;

/**
 * The answer with the alarm filters of all beds.
 */
public final class AlarmFilterListResponse extends CommandResponse {
    public ArrayList<AlarmEvent> alarmEvents = new ArrayList<>();
}
