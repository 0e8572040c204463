/*
 * Renders a parameter row whose value is picked from a preset list of options, and takes in
 * default values pushed from outside. renderRow runs after the base rendering. It clears the
 * options container, inflates a column layout, and wires a dropdown to an adapter over the item's
 * options. In edit mode the dropdown starts on the first option flagged selected. Otherwise it
 * shows the last value or the item's value, and that text becomes the row's initial value.
 * updateItemWithDefaultValue writes incoming values into the item and the dropdown, then marks the
 * row changed.
 */
package app.vitals.row

import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.archive.Logger2
import app.backpress.GridItemClickListener
import app.model4.SelectOption
import app.ui.rows.DatasetItemAdapter
import app.validation.ValidationResult
import app.vitals.datasets.VitalsBaseFragment3
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import com.dorsaza.commonlib.ui.UMSOpenList
import vitals.VitalsDateFormats

class DropdownRow(layoutId: Int) : ParameterRow(layoutId) {
    /**
     * Set on each renderRow; null until the first render.
     */
    var dropdown: UMSOpenList<SelectOption>? = null
    var optionContainer: LinearLayout? = null

    override fun renderRow(vtFragment: VitalsBaseFragment3, viewParent: View) {
        super.renderRow(vtFragment, viewParent)
        Logger2.verbose(TAG,"renderRow")

        // Bails out before touching any view, so the dropdown and container keep whatever an
        // earlier render left in them.
        if (vtFragment.context == null) {
            Logger2.warn(TAG,"renderRow: WARN: fragment or context is null!")
            return
        }
        val containingView = rowView!!

        optionContainer = containingView.findViewById(R.id.opts_grid)
        // Clearing first stops a repeated render from stacking a second column into the container.
        optionContainer?.removeAllViews()

        var defaultColumnView: View
        // The unit layout is used only for a non-empty unit; a unit of "" takes the plain layout,
        // and the title below is still set to that empty string.
        defaultColumnView = if (item?.unit != null && item?.unit!!.isNotEmpty()) {
            LayoutInflater.from(containingView.context)
                .inflate(R.layout.row_open_columns_unit, optionContainer)
        } else {
            LayoutInflater.from(containingView.context)
                .inflate(R.layout.row_open_columns, optionContainer)
        }
        val colTitle: TextView? = defaultColumnView.findViewById(R.id.column_title)
        colTitle?.text = if(item?.unit != null) item!!.unit else ""

        // A null option list becomes an empty adapter rather than failing.
        val adapter = DatasetItemAdapter(vtFragment.vtActivity!!, item!!.options ?: ArrayList())

        dropdown = defaultColumnView.findViewById(R.id.value_dropdown)
        dropdown?.imageView?.let { imageView ->
            imageView.setImageDrawable(
                AppCompatResources.getDrawable(
                    containingView.context,
                    R.drawable.icon_caretup
                )
            )

            // A changed value tints the caret red on top of its drawable.
            if (valueChanged) {
                imageView.setColorFilter(
                    builder!!.getAppContext()!!.resources.getColor(R.color.quareria_red),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            val layoutParams = imageView.layoutParams
            layoutParams.height =
                containingView.context.resources.getDimension(R.dimen.caret_height).toInt()
            val layoutParams2 = imageView.layoutParams
            layoutParams2.width =
                containingView.context.resources.getDimension(R.dimen.caret_height).toInt()

            imageView.requestLayout()
        }
        // This text is overwritten in both branches below, before setInitialValue reads it.
        dropdown!!.text = this.lastValue
        dropdown!!.setAdapter(adapter)
        dropdown!!.setItemSelector { option -> option.getLabel() }
        dropdown!!.setOnChangeListener(OpenListChangeListener(this))
        val dropTextView = dropdown!!.editor!!
        @Suppress("UNUSED_VARIABLE") val dateFormat = VitalsDateFormats.isoDateTimeFormat

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dropTextView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        dropTextView.hint = ""
        dropTextView.setHintTextColor(builder!!.getAppContext()!!.resources.getColor(R.color.app_yellow))
        // note that the dropdown is a UMSOpenList, which presents a list of preset values
        dropTextView.isFocusableInTouchMode = true

        // Takes the first selected option, for example flags [false, true, true] give index 1;
        // with no options, or none selected, choose receives -1.
        if (editMode) {
            // Choose the first selected option, or none when nothing is selected.
            var index = -1
            val iterator = item!!.options?.iterator()
            if (iterator != null) {
                var found = false
                var position = 0
                while (iterator.hasNext() && !found) {
                    if (iterator.next().selected == true) {
                        index = position
                        found = true
                    }
                    position++
                }
            }

            dropdown!!.choose(index)
        } else {
            // Outside edit mode a non-empty last value wins; otherwise the item's value is used,
            // or an empty string when that is null.
            if (lastValue.isNotEmpty()) {
                dropdown!!.text = lastValue
            } else {
                dropdown!!.text = item!!.value ?: ""
            }
        }
        setInitialValue(dropdown!!.text)
    }

    override fun updateItemWithDefaultValue(
        recordingSession: String?,
        itemID: String?,
        item: DatedDefaultValueItemDTO?,
        validationResult: ValidationResult?
    ): Boolean {
        // Returns true only when the base accepts the value and this row has an item; in every
        // other case the row is left untouched.
        if (super.updateItemWithDefaultValue(recordingSession, itemID, item, validationResult)) {
            this.item?.let {
                it.lastUpdated = item?.DateTimeClinical
                it.value = item?.Value
                it.format = item?.ItemValidationKey
                // Throws if renderRow has not yet assigned the dropdown.
                dropdown!!.text = it.value
                this@DropdownRow.setLastValue(it.value)
                valueChanged = true
                return true
            }
        }
        return false
    }

    companion object {
        const val DEFAULT_INDEX = 0

        @JvmStatic
        fun clearSelections(row: DropdownRow) {
            // Only options flagged true are reset; options whose flag is null stay null.
            row.item?.options?.forEach {
                if (it.selected == true) it.selected = false
            }
        }
    }
}
