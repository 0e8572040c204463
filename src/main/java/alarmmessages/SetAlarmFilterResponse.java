package alarmmessages;

import alarm.AlarmEvent;

import xml.CommandResponse;

/**
 * The answer to setting the alarm filter of one bed, with the filter as the server keeps it.
 */
public final class SetAlarmFilterResponse extends CommandResponse {
    public AlarmEvent alarmEvent;
}
