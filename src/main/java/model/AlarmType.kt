package model

/**
 * Symbol drawn for a widget parameter by the severity of its events.
 */
enum class AlarmType {
    ALARM_NONE, ALARM_INFO, ALARM_TRIANGLE, ALARM_BELL
}
