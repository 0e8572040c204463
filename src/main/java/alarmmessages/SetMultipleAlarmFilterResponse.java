package alarmmessages;

import alarm.AlarmEvent;

import xml.CommandResponse;

import java.util.ArrayList;

/**
 * The answer to setting the alarm filters of several beds, one filter each.
 */
public final class SetMultipleAlarmFilterResponse extends CommandResponse {
    public ArrayList<AlarmEvent> alarmEvents = new ArrayList<>();

    /** Returns the filter read last, which the parser fills in. */
    public final AlarmEvent lastAlarmEvent() {
        return this.alarmEvents.get(this.alarmEvents.size() - 1);
    }
}
