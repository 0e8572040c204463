package app.ui.listeners

/**
 * State of the date picker that edits a note's creation time: the date it opens on, the earliest
 * date it allows, and the opening date split into its fields.
 */
class NoteDatePicker {

    val logTag: String = NoteDatePicker::class.java.simpleName
    val tag: String get() = logTag

    /** Set while a picked time has been handed on, cleared when the pick changes nothing. */
    var isPicking = false

    /** Shown beside the picked date in the picker's log lines. */
    var data: Any? = null

    /** Earliest selectable date, in milliseconds. */
    var minDate: Long = 0L

    /** Date the picker opens on, in milliseconds, seconds cleared. */
    var openDate: Long = 0L
    val initialTime: Long get() = openDate

    var year: Int = 0

    /** Zero-based, as Calendar and DatePickerDialog use it. */
    var month: Int = 0
    var day: Int = 0
    var hour: Int = 0
    var minute: Int = 0
}
