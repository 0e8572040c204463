/*
 * Handles taps on the buttons and value of a VitalItemRow, with the branch chosen by the kind
 * given at construction. Kind 0 sets the row's Calendar in valueHolder to now and stores it as ISO
 * text, and kind 1 clears the value. Both then mark the row changed, redraw from lastValue and
 * recalculate the score for a primary item. Kind 2 shows a toast, and any other kind opens a date
 * picker.
 */
package app.vitals.row

import android.view.View
import app.archive.Logger2
import app.callbacks3.ClickAction2
import app.picker.DatePickerHelper
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import java.util.Calendar
import vitals.VitalsDateFormats

class VitalItemRowClickListener(val owner: VitalItemRow, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {

            0 -> {
                Logger2.verbose("i", "renderRow::vtDeviceRefresh: click")
                (owner.valueHolder as Calendar).time = Calendar.getInstance().time
                owner.setLastValue(ToastUtils.formatDate(
                    (owner.valueHolder as Calendar).time, 
                    VitalsDateFormats.isoDateTimeFormat
                ))
                owner.setChanged(true)
                owner.drawParameterValue(owner.lastValue)
                if (owner.item?.isPrimary == true)
                    owner.builder?.fragment?.forceCalculateScore(false)
            }
            1 -> {
                Logger2.verbose("i", "renderRow::vtDeviceReset: click")
                owner.setLastValue("")
                owner.setChanged(true)
                owner.drawParameterValue(owner.lastValue)
                if (owner.item?.isPrimary == true)
                    owner.builder?.fragment?.forceCalculateScore(false)
            }
            2 -> {                     
                ToastUtils.showToast(owner.builder!!.getAppContext()!!, owner.builder!!.getStringRes(R.string.comment_expanded))
            }
            else -> {
                Logger2.verbose("i", "renderRow::vtDeviceCalendar: click")
                Logger2.verbose("i", String.format("showDatePicker: date: %s", owner.lastValue))
                val picker = DatePickerHelper()
                // The picker starts at lastValue parsed with the ISO pattern, the same pattern
                // used to write it, and reports through a ClickAction2 built with the owner row.
                picker.show(
                    owner.builder?.getActivity(),
                    ToastUtils.parseDate(owner.lastValue,
                                         VitalsDateFormats.isoDateTimeFormat).time,
                    ClickAction2(5, owner)
                )            
            }
        }        
    }
}
