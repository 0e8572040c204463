/*
 * Handles clicks on the buttons of a date-and-time row, with the branch fixed by the kind given at
 * construction. Kinds 0 and 1 rewrite the owner row's last value (current time, or empty), mark
 * the row changed, redraw from lastValue and, for a primary item, ask the fragment to recalculate
 * the score. Kind 2 only shows a toast and kind 3 opens a date picker. Every other kind builds a
 * time picker dialog seeded from the row's last value. The pickers receive callback objects built
 * with the owner row, and this class does not handle their result itself.
 */
package app.vitals.row

import android.app.TimePickerDialog
import android.text.format.DateFormat
import android.view.View
import app.access.BarcodeCallbackHandler
import app.archive.Logger2
import app.picker.DatePickerHelper
import app.picker.TimePickerHelper
import app.picker.TimePickerListener
import app.ui.util2.DateUtils2
import app.util.ToastUtils
import app.vitals.datasets.CallbackRouter
import com.dorsaza.app.digistatmobile.R
import java.util.Calendar
import vitals.VitalsDateFormats

class TimeRowClickListener(val owner: DateRangeRow, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {

            0 -> {
                Logger2.verbose("k", "renderRow::vtDeviceRefresh: click")
                // Updates the owner's existing Calendar object in place to the current instant, so
                // the ISO string stored next and any later redraw read the same time.
                owner.calendar.time = Calendar.getInstance().time
                owner.setLastValue(ToastUtils.formatDate(
                    owner.calendar.time, 
                    VitalsDateFormats.isoDateTimeFormat
                ))
                // setLastValue has to run before drawParameterValue because the redraw reads
                // owner.lastValue rather than a local. setChanged(true) is called without
                // comparing old and new values.
                owner.setChanged(true)
                owner.drawParameterValue(owner.lastValue)
                if (owner.item?.isPrimary == true)
                    owner.builder?.fragment?.forceCalculateScore(false)
            }
            1 -> {
                Logger2.verbose("k", "renderRow::vtDeviceReset: click")
                // Reset stores an empty string as the value, so the redraw and the score
                // recalculation that follow see the row as cleared.
                owner.setLastValue("")
                owner.setChanged(true)
                owner.drawParameterValue(owner.lastValue)
                if (owner.item?.isPrimary == true)
                    owner.builder?.fragment?.forceCalculateScore(false)
            }
            2 -> {                     
                // Both builder and its app context are dereferenced with !!, so a row without a
                // builder throws here instead of skipping the toast.
                ToastUtils.showToast(owner.builder!!.getAppContext()!!, owner.builder!!.getStringRes(R.string.comment_expanded))
            }
            3 -> {
                Logger2.verbose("k", "renderRow::vtDeviceCalendar: click")
                Logger2.verbose("k", String.format("showDatePicker: date: %s", owner.lastValue))
                val picker = DatePickerHelper()
                picker.show(
                    owner.builder?.getActivity(),
                    ToastUtils.parseDate(owner.lastValue).time,
                    CallbackRouter(2, owner)
                )            
            }
            else -> {
                Logger2.verbose("k", "renderRow::vtDeviceCalendar: click")
                Logger2.verbose("k", String.format("showTimePicker: date: %s", owner.lastValue))
                val picker = TimePickerHelper()
                picker.tag = TimePickerHelper::class.java.simpleName
                val activity = owner.builder?.getActivity()
                val time = ToastUtils.parseDate(owner.lastValue).time
                val callback = BarcodeCallbackHandler(5, owner)
                val tag = picker.tag
                // Without an activity no dialog can be shown, so the click only logs a warning.
                if (activity == null) {
                    Logger2.warn(tag, String.format("show: WARN: activity is null!"))
                } else {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = time
                    // Example: a lastValue at 14:37:52 gives a calendar at that instant with
                    // seconds forced to 0, so the dialog opens on hour 14, minute 37.
                    calendar.set(Calendar.SECOND, 0)
                    val hour = calendar.get(Calendar.HOUR_OF_DAY)
                    val minute = calendar.get(Calendar.MINUTE)
                    Logger2.debug(tag, String.format("show: openTime"))
                    // The dialog follows the device's 12- or 24-hour setting. TimePickerListener
                    // receives the seeded calendar, the callback and the helper.
                    TimePickerDialog(activity, TimePickerListener(calendar, callback, picker), hour, minute,
                        DateFormat.is24HourFormat(activity)).show()
                    Logger2.verbose(tag, String.format("show: minDate=%s",
                        DateUtils2.formatEpoch("yyyy-MM-dd HH:mm:ss", 0L / 1000)))
                }
            }
        }        
    }
}
