package alarmfilters;

/**
 * A module that follows the alarm filter settings: told when alarms are switched off or on for
 * the whole ward.
 */
public interface AlarmFilterListener {
    void onAlarmSettingChanged(boolean disabled);
}
