/*
 * Supplies the dialog's spinner entries and, when the current parameter's category is STRING,
 * strikes through and disables every entry except those at 2 and 5. Other categories, or no
 * parameter, leave all entries usable.
 */
package app.zentalin.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.cdss.model.ParameterTypes
import app.util.MultiHandler
import com.dorsaza.app.digistatmobile.R

class ValueSpinnerAdapter(list: ArrayList<String>, val dialog: DeviceMonitorDialog, context: Context) : ArrayAdapter<String>(
    context,
    R.layout.base_spinner_item,
    list
) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val parameterType = dialog.cdssParam?.category ?: ParameterTypes.UNKNOWN
        // Positions that stay enabled for string parameters
        val allowedPositions = arrayOf(2, 5)

        return (super.getDropDownView(position, convertView, parent) as TextView).apply {
            // The first time a row view is seen, its original text colors go into its tag, so a
            // reused row struck through earlier can be reset.
            if (tag == null) tag = textColors
            // Strike-through is cleared first because convertView may come from a disabled row.
            paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            setTextColor(tag as ColorStateList)
            when (parameterType) {
                ParameterTypes.STRING -> {
                    // Example: with a STRING parameter, position 3 is struck through in the
                    // disabled color, while positions 2 and 5 keep their normal look.
                    if (!allowedPositions.contains(position)) {
                        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        setTextColor(ContextCompat.getColor(this@ValueSpinnerAdapter.context, R.color.alarm_parameter_disabled))
                    }
                }
                else -> {}
            }
        }
    }

    override fun isEnabled(position: Int): Boolean {
        val parameterType = dialog.cdssParam?.category ?: ParameterTypes.UNKNOWN
        // Disable unsupported operators based on the parameter type
        when (parameterType) {
            ParameterTypes.STRING -> {
                // The enabled state is decided from the ordinal of the operator that
                // formulaOperatorFromInt returns for the position, not from the position itself.
                val ordinal = MultiHandler.formulaOperatorFromInt(position).ordinal
                if (ordinal != 2 && ordinal != 5) {
                    return false
                }
            }
            else -> {}
        }

        return true
    }
}
