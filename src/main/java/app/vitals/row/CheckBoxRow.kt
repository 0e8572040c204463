/*
 * Parameter row shown as a CheckBox. Its last value is stored as the text "true" or "false", and
 * the box is set from that text after rendering, after a sub-item update and after a default value
 * is applied.
 */
package app.vitals.row

import app.cynelio.domain.ClickHandler
import util.ToastUtils
import app.validation.ValidationResult
import app.model4.SelectOption
import app.vitals.datasets.VitalsBaseFragment3
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatedDefaultValueItemDTO
import android.view.View
import android.widget.CheckBox

class CheckBoxRow(typeID: Int): ParameterRow(typeID) {

	var checkBox: CheckBox? = null

	override fun renderRow(vtFragment: VitalsBaseFragment3, v: View) {
		super.renderRow(vtFragment, v)

		// An empty last value sets both the last and initial values to "false", so the box starts
		// unchecked. lastValue must be non-null.
		if (lastValue!!.length == 0) {
			setLastValue("false")
			setInitialValue("false")
		}
		checkBox = rowView!!.findViewById<View>(R.id.checkBox) as CheckBox
		// Clicks go to ClickHandler kind 23 with this row.
		checkBox!!.setOnClickListener(ClickHandler(23, this))
		val lastChecked = ToastUtils.parseBoolean(lastValue)
		checkBox!!.isChecked = lastChecked
	}

	override fun updateItemFromSubItem(
		idx: String,
		fmt: String?,
		vfRegexp: String?,
		o: SelectOption?,
		vfmtRegexp: ValidationResult?
	): Boolean {
		val ret = super.updateItemFromSubItem(idx, fmt, vfRegexp, o, vfmtRegexp)
		if (!ret) return false
		val option = o!!
		// "1" and "true" map to true, and "0" and "false" map to false, ignoring case. Any other
		// option value keeps the previous last value, though the box is still set from it.
		if (option.value.equals("1", ignoreCase = true) || option.value.equals("true", ignoreCase = true)) {
			setLastValue("true")
		} else if (option.value.equals("0", ignoreCase = true) || option.value.equals("false", ignoreCase = true)) {
			setLastValue("false")
		}
		val lastChecked = ToastUtils.parseBoolean(lastValue)
		// checkBox is assigned only in renderRow, so updates must come after rendering.
		checkBox!!.isChecked = lastChecked
		return true
	}

	override fun updateItemWithDefaultValue(
		title: String?,
		fmt: String?,
		value: DatedDefaultValueItemDTO?,
		vfmtRegexp: ValidationResult?
	): Boolean {
		val ret = super.updateItemWithDefaultValue(title, fmt, value, vfmtRegexp)
		if (ret) {
			// A non-null validation result makes this return false even when the base update
			// succeeded, and the item is left unchanged.
			if (vfmtRegexp != null) return false
			if (item != null) {
				item!!.lastUpdated = value?.DateTimeClinical
				item!!.value = value?.Value
				item!!.format = value?.ItemValidationKey
				// Unlike sub-item updates, any value other than "1" or "true", including null,
				// becomes "false".
				if (value?.Value.equals("1", ignoreCase = true) || value?.Value.equals("true", ignoreCase = true)) {
					setLastValue("true")
				} else {
					setLastValue("false")
				}
				val lastChecked = ToastUtils.parseBoolean(lastValue)
				checkBox!!.isChecked = lastChecked
				return true
			}
		}
		return false
	}
}
