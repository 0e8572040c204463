package alarmmessages;

import alarm.AlarmEvent;

import xml.ParsedMessage;

/**
 * The server's request to update the alarm filter of one bed.
 */
public final class UpdateAlarmFilterRequest extends ParsedMessage {
    public AlarmEvent alarmEvent;
}
