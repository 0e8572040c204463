package app.ui.listeners

/**
 * State of the date picker that edits a note's creation time: the date it opens on, the earliest
 * date it allows, and the opening date split into its fields.
 */
class NoteDatePicker {

    @JvmField val logTag: String = NoteDatePicker::class.java.simpleName
    val tag: String get() = logTag

    /** Set while a picked time has been handed on, cleared when the pick changes nothing. */
    @JvmField var isPicking = false

    /** Shown beside the picked date in the picker's log lines. */
    @JvmField var data: Any? = null

    /** Earliest selectable date, in milliseconds. */
    @JvmField var minDate: Long = 0L

    /** Date the picker opens on, in milliseconds, seconds cleared. */
    @JvmField var openDate: Long = 0L
    val initialTime: Long get() = openDate

    @JvmField var year: Int = 0

    /** Zero-based, as Calendar and DatePickerDialog use it. */
    @JvmField var month: Int = 0
    @JvmField var day: Int = 0
    @JvmField var hour: Int = 0
    @JvmField var minute: Int = 0
}
