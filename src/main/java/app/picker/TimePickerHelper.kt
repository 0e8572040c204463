package app.picker

/**
 * Names the time picker that a row opens; its [tag] marks the picker's log lines.
 */
class TimePickerHelper {
    var tag: String? = null
}
