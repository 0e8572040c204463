package app.picker

import android.app.Activity
import android.app.DatePickerDialog
import app.archive.Logger2
import app.highlights.HighlightListener
import java.util.Calendar

/**
 * Opens the system date picker on a given time and hands the picked day to a [HighlightListener].
 */
class DatePickerHelper {
    var tag: String = DatePickerHelper::class.java.simpleName

    fun show(activity: Activity?, time: Long, listener: HighlightListener) {
        if (activity == null) {
            Logger2.warn(tag, "show: WARN: activity is null!")
            return
        }
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        Logger2.debug(tag, "show: openDate")
        DatePickerDialog(
            activity,
            { _, year, month, dayOfMonth -> listener.onDateSet(year, month, dayOfMonth) },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
}
