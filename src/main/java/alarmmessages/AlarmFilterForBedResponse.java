package alarmmessages;

import alarm.AlarmEvent;

import xml.CommandResponse;

/**
 * The answer with the alarm filter of one bed.
 */
public final class AlarmFilterForBedResponse extends CommandResponse {
    public AlarmEvent alarmEvent;
}
