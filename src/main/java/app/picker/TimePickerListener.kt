package app.picker

import android.app.TimePickerDialog
import android.widget.TimePicker
import app.archive.Logger2
import app.ui.util2.DateUtils2
import java.util.Calendar

/**
 * Puts the picked hour and minute (seconds cleared) into [calendar] and hands them on to
 * [callback].
 */
class TimePickerListener(
    val calendar: Calendar,
    val callback: TimePickerDialog.OnTimeSetListener,
    val picker: TimePickerHelper
) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        Logger2.verbose(picker.tag, String.format("show::OnTimeSetListener: picked=%s",
            DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", calendar.timeInMillis / 1000L)))
        callback.onTimeSet(view, hourOfDay, minute)
    }
}
