package app.highlights

/**
 * Gets the date picked in a [app.picker.DatePickerHelper] dialog; [month] counts from 0, as in
 * [java.util.Calendar].
 */
interface HighlightListener {
    fun onDateSet(year: Int, month: Int, dayOfMonth: Int)
}
