package alarm;

/**
 * The server's request to show technical alarms; the alarms and their filters come from
 * AlarmList.
 */
public final class AddTechnicalAlarmsRequest extends AlarmList {
}
