package app.alarm.rule

/**
 * What a formula error is about: the alarm text or one formula item.
 */
enum class ErrorType {
    UNKNOWN,
    ALARM_TEXT,
    FORMULA_ITEM
}
