/*
 * Implements one vital-parameter row in two flavours chosen by kind. Kind 0 is a date-time row
 * whose value lives in a Calendar held by valueHolder and is shown as formatted text, while other
 * kinds show a Spinner of the item's options. renderRow inflates and binds the views, wiring
 * VitalItemRowClickListener to taps on refresh, reset, comment and value, then seeds lastValue and
 * the initial value from the item. For the option list, the options' selected flags are the shared
 * state: updateLastValue and setInitialValue both read the first selected option. The spinner
 * listener is attached only after the initial selection and values are set.
 */
package app.vitals.row

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.archive.Logger2
import app.list.DiaryClickHandler
import app.ui.util2.DateUtils2
import app.util.ToastUtils
import app.vitals.datasets.VitalsBaseFragment3
import app.vitals.datasets.VitalsDatasetFragment
import zentalin.ui.SpinnerSelectionListener
import com.dorsaza.app.digistatmobile.R
import java.util.Calendar
import vitals.VitalsDateFormats

class VitalItemRow(layoutId : Int, val kind : Int) : ParameterRow(layoutId) {
  /**
   * Holds the date text view for kind 0 and the value_content container for other kinds, so each
   * cast at a use site depends on kind.
   */
  var valueView3 : View? = null

  // Calendar for the date row (kind 0), Spinner for the option list row (kind 1)
  var valueHolder : Any? = null

  companion object {
    const val DEFAULT_KIND = 0
  }
    /**
     * For kind 0 the text comes from the Calendar in valueHolder, not from value, and value only
     * decides between formatted text and blank. The epoch milliseconds are divided by 1000 before
     * formatting, so 1,700,000,000,123 ms is passed as 1,700,000,000 seconds.
     */
    override fun drawParameterValue(value : String?) {
        when (kind) {
            0 -> {
                var text = ""
                if (value != null && value.length > 0) {
                    text = DateUtils2.formatDate(builder?.getAppContext(), (valueHolder as Calendar).timeInMillis / 1000)
                    (valueView3 as TextView?)?.setText(text)
                } else {
                    (valueView3 as TextView?)?.setText("")
                }
            }
            else -> super.drawParameterValue(value)
        }
    }

    /**
     * Kind 0 builds its view itself, while every other kind lets the parent build rowView and then
     * replaces the value area with a spinner.
     */
    override fun renderRow(vtFragment: VitalsBaseFragment3, viewParent: View) {
        when (kind) {
            0 -> {
                Logger2.verbose("i", String.format("renderRow: item=%s", item))
                val rootView = viewParent as LinearLayout
                if (layoutResId == 0) {
                    Logger2.warn("i", "renderRow: WARN: invalid layout resourceId!")
                    return
                }
                val inflater = vtFragment.activity!!.getLayoutInflater()
                // attachToRoot is false, so nothing reaches the parent until addView at the end.
                // Each early return therefore leaves the parent unchanged.
                val inflated = inflater.inflate(layoutResId, rootView, false)
                if (inflated == null) {
                    Logger2.warn("i", "renderRow: WARN: error in layout! must check")
                    return
                }
                rowView = inflated
                //bind actions to buttons for refresh mode
                val refreshButtons = rowView!!.findViewById<View>(R.id.refresh_buttons_container)
                // Refresh and reset are bound only when the layout has this container. The two
                // button lookups inside are not null-checked, so the layout must contain
                // vt_device_refresh and vt_device_reset.
                if (refreshButtons == null) {
                    Logger2.verbose("i", "renderRow: refresh buttons container not found in this layout")
                } else {
                    refreshContainer = rowView!!.findViewById<View>(R.id.refresh_buttons)
                    unitChangeView = rowView!!.findViewById(R.id.tv_unit_change)
                    elapsedView = rowView!!.findViewById(R.id.tv_elapsed)
                    if(unitChangeView == null)
                        Logger2.warn("i", "renderRow: WARN: view UnitChange is null!")
                    if(elapsedView == null)
                        Logger2.warn("i", "renderRow: WARN: view Elapsed is null!")
                    rowView!!.findViewById<View>(R.id.vt_device_refresh)
                            .setOnClickListener(VitalItemRowClickListener(this, 0))
                    rowView!!.findViewById<View>(R.id.vt_device_reset)
                            .setOnClickListener(VitalItemRowClickListener(this, 1))
                }
                if(refreshButtons != null) {
                    refreshButtons.visibility = View.VISIBLE
                }
                helpView = rowView!!.findViewById(R.id.vt_help)

                val refreshButtons2 = rowView!!.findViewById<View>(R.id.refresh_buttons_mode_calendar)
                if (refreshButtons2 != null) {
                    // The calendar-mode buttons are shown only for items with a quantity.
                    // Otherwise, including when item is null, they are GONE and take no space.
                    if (item != null && item!!.hasQuantity) {
                        refreshButtons2.visibility = View.VISIBLE
                    } else {
                        refreshButtons2.visibility = View.GONE
                    }
                }
                noteView = rowView!!.findViewById(R.id.tv_parameter_note)
                drawNote()

                unitView = rowView!!.findViewById<TextView>(R.id.tv_parameter_unit)
                drawParameterUnit()

                nameView = rowView!!.findViewById<TextView>(R.id.tv_parameter_name)
                drawParameterName()

                valueView = rowView!!.findViewById<TextView>(R.id.et_parameter_value)
                commentButton = rowView!!.findViewById<View>(R.id.vt_show_comment_editdialog)
                if(commentButton != null) {
                    commentButton!!.setOnClickListener(VitalItemRowClickListener(this, 2))

                    // item!! means a layout with a comment button requires a non-null item. A null
                    // isVisible counts as true, so setUnitVisible then gets false.
                    setUnitVisible(!(item!!.isVisible?:true))
                }

                valueView3 = rowView!!.findViewById<TextView>(R.id.et_parameter_value3)
                if(valueView3 != null) {
                    // kind 3 falls into VitalItemRowClickListener's default branch, so tapping the value
                    // opens the date picker.
                    valueView3!!.setOnClickListener(VitalItemRowClickListener(this, 3))
                }

                if (item != null) {
                    // valueHolder must already hold a Calendar, or the cast throws. The value is
                    // parsed and formatted back with the same ISO pattern, so lastValue and the
                    // initial value get identical text. An empty or null item value leaves both
                    // untouched.
                    if (item!!.value!=null && item!!.value!!.length > 0) {
                        val calendar = valueHolder as Calendar
                        calendar.time = ToastUtils.parseDate(
                            item!!.value ?: "",
                            VitalsDateFormats.isoDateTimeFormat)

                        setLastValue(
                            ToastUtils.formatDate(calendar.time, VitalsDateFormats.isoDateTimeFormat))
                        setInitialValue(
                            ToastUtils.formatDate(calendar.time, VitalsDateFormats.isoDateTimeFormat))
                        drawParameterValue(lastValue)
                    }
                }
                rootView.addView(rowView)
            }
            else -> {
                // super.renderRow must run first because everything below looks up views inside
                // the rowView it creates.
                super.renderRow(vtFragment, viewParent)
                Logger2.verbose("i", "renderRow")
                if (vtFragment.context == null) {
                    Logger2.warn("i", "renderRow: WARN: fragment or context is null!")
                    return
                }
                var parent :LinearLayout? = rowView!!.findViewById(R.id.value_content)
                valueView3 = parent

                // Clearing the container before inflating keeps repeated renders from stacking
                // another copy of the spinner layout.
                parent?.let{  it.removeAllViews()}

                // A non-empty unit selects the layout with a unit label, and a null unit counts as
                // length 0. Because a parent is passed, inflate attaches the subitem into the
                // container.
                val contentView = if (item?.unit?.length?:0 > 0){
                    LayoutInflater.from(rowView!!.context)
                        .inflate(R.layout.vt_row_list_subitem_with_unit, valueView3 as LinearLayout?)
                }
                else {
                    LayoutInflater.from(rowView!!.context)
                        .inflate(R.layout.vt_row_list_subitem, valueView3 as LinearLayout?)
                }
                val unitView = contentView.findViewById<TextView>(R.id.tv_parameter_unit)
                if (unitView != null)
                    unitView!!.text = item?.unit?:""
                valueHolder = contentView.findViewById<Spinner>(R.id.sp_parameter_value)

                // A placeholder option with id empty_item and an empty value is put at the front.
                // The check on the first element stops a second render from inserting it again.
                // Options must be non-null, as the !! below requires.
                if(item!!.options != null && item!!.options!!.firstOrNull()?.id != "empty_item") {
                    val defaultLabel = vtFragment.context!!.getString(R.string.select_an_option)
                    val emptyOption = app.model4.SelectOption().apply {
                        id = "empty_item"
                        this.defaultLabel = defaultLabel
                        value = ""
                        selected = false
                        colorCode = ""
                    }
                    item!!.options!!.add(0, emptyOption)
                }

                val optionAdapter = SubItemAdapter(this, vtFragment.context!!, item!!.options!!)
                (valueHolder as Spinner).setAdapter(optionAdapter)

                // The first option flagged selected becomes the shown entry. With none flagged,
                // indexOfFirst returns -1 and position 0, the placeholder, is used. Example:
                // [empty_item, A, B selected] gives position 2.
                var pos : Int = item?.options?.indexOfFirst{it.selected == true} ?: -1
                (valueHolder as Spinner).setSelection(if (pos == -1) 0 else pos)
                updateLastValue()
                // Outside edit mode, a primary item triggers a score recalculation right after its
                // value is read from the options. The cast requires the fragment to be a
                // VitalsDatasetFragment.
                if( !editMode ) {
                    if(item?.isPrimary == true)
                        vtFragment.let {(it as VitalsDatasetFragment).forceCalculateScore(false) }
                }
                // For kind 1 the item.value argument is ignored by setInitialValue, which reads
                // the selected option instead.
                setInitialValue(item?.value)

                // The selection listener is attached last, after the adapter, the initial
                // selection and both values are in place.
                val clickHandler = DiaryClickHandler(5, this, vtFragment)
                val selectionListener = SpinnerSelectionListener(this, clickHandler)
                (valueHolder as Spinner).setOnItemSelectedListener(selectionListener)
            }
        }
    }

    /**
     * Kind 1 takes the initial value from the first option flagged selected, mapping the
     * placeholder to an empty string. If no option is selected, super is not called and the
     * initial value stays as it was. Every other kind stores value unchanged.
     */
    override fun setInitialValue(value: String?) {
        when (kind) {
            1 -> {
                Logger2.verbose("i", String.format("setOriginalValue: item=%s", item))
                if (item != null && item?.options != null) {
                  (item?.options)?.filter {it.selected == true}?.getOrNull(0)?.let {
                    if (it.id == "empty_item") {
                        super.setInitialValue("")
                    }
                    else {
                        super.setInitialValue(it.id)
                    }
                  }

                }
            }
            else -> super.setInitialValue(value)
        }
    }

   /**
    * Sets each option's selected flag to false. Null flags stay null, and a null item or options
    * list does nothing.
    */
   fun clearSelectedFlags() {
       item?.options?.forEach { if (it.selected == true) it.selected = false }
    }

    /**
     * Copies the first selected option's id into both lastValue and lastIndex, then tells the
     * builder to update visibility for this item id and that value. The placeholder becomes "" in
     * all three calls, and a missing item id or option id is passed as "". With no item, no
     * options or no selected option it returns without changing anything.
     */
    fun updateLastValue() {
        Logger2.verbose("i", String.format("updateLastValue: item=%s", item))
        if (item == null || item?.options == null)
          return
        val opt = item?.options?.filter{it.selected == true}?.getOrNull(0) ?: return
        if (opt.id == "empty_item") {
            setLastValue("")
            setLastIndex("")
            builder?.updateVisibility(item?.id?:"", "")
        }
        else {
            setLastValue(opt.id)
            setLastIndex(opt.id)
            builder?.updateVisibility(item?.id ?: "", opt.id ?: "")
        }
    }
}
