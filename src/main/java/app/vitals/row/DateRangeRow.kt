/*
 * Renders a row that shows one stored date-time across two text views, with the date in fromView
 * and the time in toView. renderRow inflates the layout, binds the refresh, comment and date views
 * to TimeRowClickListener with action codes 0 to 4, then parses the item's stored value into
 * calendar and draws it. Because calendar is lateinit, it must be assigned before a row with a
 * stored value is rendered or drawn.
 */
package app.vitals.row

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.collections.ViewUtils
import app.ui.util2.DateUtils2
import app.vitals.datasets.VitalsBaseFragment3
import java.util.Calendar
import util.ToastUtils
import vitals.VitalsDateFormats
import com.dorsaza.app.digistatmobile.R

class DateRangeRow

constructor(
    layoutId: Int
) : ParameterRow(layoutId) {

    // Holds the date shown by both views, and reading it before assignment throws
    // UninitializedPropertyAccessException.
    lateinit var calendar: Calendar
    var fromView: TextView? = null
    var supportButton: View? = null
    private var toView: TextView? = null


    override fun renderRow(vtFragment: VitalsBaseFragment3, viewParent: View) {
        SavedStateHelpers.logInfo("renderRow: item=%s", 1, TAG, arrayOf<Any?>(item))

        // The cast throws ClassCastException if the parent is not a LinearLayout.
        val rowContainer: ViewGroup = viewParent as LinearLayout
        // A zero layout id leaves nothing to inflate, so the row is never added to the parent.
        if (layoutResId == 0) {
            Logger2.warn(TAG, "renderRow: WARN: invalid layout resourceId!")
            return
        }

        val activity = vtFragment.activity!!
        // Inflated without attaching, so the parent's layout params apply, and the view is added
        // only after every child view is bound.
        val rowView = activity.layoutInflater.inflate(layoutResId, rowContainer, false) ?: run {
            Logger2.warn(TAG, "renderRow: WARN: error in layout! must check")
            return
        }

        this.rowView = rowView

        // Layouts without the refresh group skip the refresh, unit and elapsed views and the two
        // button listeners.
        val buttonsGroup = rowView.findViewById<View>(R.id.refresh_buttons_group)
        if (buttonsGroup == null) {
            Logger2.verbose(TAG, "renderRow: refresh buttons container not found in this layout")
        } else {
            refreshContainer = rowView.findViewById(R.id.last_measurement)
            unitChangeView = rowView.findViewById<View>(R.id.unit_change_button) as TextView?
            elapsedView = rowView.findViewById<View>(R.id.elapsed_text) as TextView?

            if (unitChangeView == null) {
                Logger2.warn(TAG, "renderRow: WARN: view UnitChange is null!")
            }
            if (elapsedView == null) {
                Logger2.warn(TAG, "renderRow: WARN: view Elapsed is null!")
            }

            // These lookups have no null check, so a layout that has the group but lacks either
            // button throws here.
            rowView.findViewById<View>(R.id.button_one).setOnClickListener(TimeRowClickListener(this, 0))
            rowView.findViewById<View>(R.id.button_two).setOnClickListener(TimeRowClickListener(this, 1))
        }

        buttonsGroup?.visibility = View.VISIBLE

        supportButton = rowView.findViewById(R.id.row_support)
        val quantityView = rowView.findViewById<View>(R.id.row_quantity)
        if (quantityView != null) {
            val anItem = item
            // The quantity view is shown only for an item that has a quantity, and a null item
            // hides it.
            if (anItem != null && anItem.hasQuantity) {
                quantityView.visibility = View.VISIBLE
            } else {
                quantityView.visibility = View.GONE
            }
        }
        noteView = rowView.findViewById(R.id.row_help)
        drawNote()
        unitView = this.rowView!!.findViewById(R.id.row_unit)
        drawParameterUnit()
        nameView = this.rowView!!.findViewById(R.id.row_title)
        drawParameterName()

        valueView = this.rowView!!.findViewById(R.id.row_value)

        commentButton = this.rowView!!.findViewById(R.id.row_comment_simple)
        if (commentButton != null) {
            commentButton!!.setOnClickListener(TimeRowClickListener(this, 2))
            // The unit is shown only for an item that is not visible, and a null item counts as
            // visible, which hides the unit.
            setUnitVisible(!(item?.isVisible ?: true))
        }

        fromView = rowView.findViewById(R.id.row_daterange_from)
        // Action codes 3 and 4 let the shared listener tell the from view and the to view apart.
        fromView?.setOnClickListener(TimeRowClickListener(this, 3))

        toView = rowView.findViewById(R.id.row_daterange_to)
        toView?.setOnClickListener(TimeRowClickListener(this, 4))

        // a stored date becomes both the current and the initial value
        val itemValue = item
        val value = itemValue?.value
        if (value != null && value.isNotEmpty()) {
            val format = VitalsDateFormats.isoDateTimeFormat
            val dateString = item?.value ?: ""
            val parsed = ToastUtils.parseDate(dateString)
            calendar.time = parsed

            // The value is reformatted from calendar rather than copied, so both the last and the
            // initial value take ToastUtils.formatIsoDate's form, whatever form the stored string
            // had.
            lastValue = calendar.time.let { ToastUtils.formatIsoDate(it) }
            setInitialValue(calendar.time.let { ToastUtils.formatIsoDate(it) })
            drawParameterValue(lastValue)
        }

        // Every early return above happens before this, so a failed render leaves the parent
        // without the row.
        rowContainer.addView(this.rowView)
    }

    // Both views take their text from calendar, not from value, and value only decides whether
    // they are filled or cleared, so calendar must already hold the date to show.
    override fun drawParameterValue(value: String?) {
        if (value != null && value.isNotEmpty()) {
            if (fromView != null) {
                // Dividing timeInMillis by 1000 passes whole seconds: for example, 1700000000500
                // ms becomes 1700000000.
                val formattedDate = DateUtils2.formatDate(
                    builder?.getAppContext(),
                    calendar.timeInMillis / 1000
                )
                ViewUtils.setFormattedText(arrayOf<Any?>(formattedDate), 1, "%s", fromView!!)
            }
            if (toView != null) {
                val formattedTime = DateUtils2.formatTime(
                    builder?.getAppContext(),
                    calendar.timeInMillis / 1000
                )
                ViewUtils.setFormattedText(arrayOf<Any?>(formattedTime), 1, "%s", toView!!)
            }
        } else {
            fromView?.text = ""
            toView?.text = ""
        }
    }

}
