/*
 * Adapts a list of SelectOption values for an adapter view, drawing the closed view and the
 * drop-down rows with the same layout. createView reuses or inflates a row, remembers it as
 * currentView and fills it from the option at the position: its label, a color bar parsed from the
 * option's color, and its value written through the input_score format with the owner's locale
 * decimal separator. The option whose id is the empty-item marker is drawn with its label only, a
 * blank value and a white bar. The context must be an Activity, because new rows are inflated
 * through its layout inflater.
 */
package app.vitals.row

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.collections.ViewUtils
import app.model4.SelectOption
import java.text.DecimalFormatSymbols
import java.util.regex.Pattern
import com.dorsaza.app.digistatmobile.R

internal class SubItemAdapter(
    private val owner: VitalItemRow,
    context: Context?,
    private val values: ArrayList<SelectOption>
) : ArrayAdapter<SelectOption>(context, R.layout.vitals_subitem_row, values) {

    /**
     * The last view filled by createView, which outside code can read but only this class sets.
     */
    var currentView: View? = null
        private set

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(convertView, position)!!
    }

    fun createView(convertView: View?, position: Int): View? {
        var view = convertView
        if (view == null) {
            // Throws ClassCastException when the adapter was built with a context that is not an
            // Activity.
            val inflater = (context as Activity).layoutInflater
            // Inflated with no parent, and only the inner item_container is kept, so reused views
            // are that container too.
            view = inflater.inflate(R.layout.vitals_subitem_row, null)
            view = view.findViewById(R.id.item_container)!!
        }
        currentView = view

        val currentOption = values[position]

        if (currentOption.id != ID_EMPTY_ITEM) {
            val labelView = currentView!!.findViewById<TextView>(R.id.subitem_label)
            val colorBarView = currentView!!.findViewById<View>(R.id.subitem_colorBar)

            labelView.text = currentOption.label

            try {
                // An empty color leaves the bar unchanged, so on a reused view it keeps the color
                // set for an earlier option.
                if (currentOption.color.isNotEmpty() && colorBarView != null) {
                    colorBarView.setBackgroundColor(Color.parseColor(currentOption.color))
                }
            } catch (ex: Exception) {
                ViewUtils.logMessage("Unknown Color: ", currentOption.color, "i")
            }

            val valueView = currentView!!.findViewById<TextView>(R.id.subitem_value)
            if (valueView != null) {
                val format = context.getString(R.string.input_score)
                var value = currentOption.value
                val decimalSeparator = DecimalFormatSymbols.getInstance(owner.locale).decimalSeparator
                // Matches the whole string: an optional minus, digits, then optionally a dot or
                // comma and more digits, such as "-12.5" or "7,".
                val pattern = Pattern.compile("^-?[0-9]+(((\\.|,)[0-9]*)?)")
                // show numeric values with the locale's decimal separator
                if (value != null) {
                    // With a comma separator, "36.6" becomes "36,6"; with a dot separator nothing
                    // changes, and text such as "n/a" is shown as it is.
                    if (pattern.matcher(value).matches() && decimalSeparator != '.') {
                        if (value.contains('.')) {
                            value = value.replace('.', decimalSeparator)
                        }
                    }
                }
                ViewUtils.setFormattedText(arrayOf<Any?>(value), 1, format, valueView)
            }
        } else {
            val labelView = currentView!!.findViewById<TextView>(R.id.subitem_label)
            labelView.text = currentOption.label

            val valueView = currentView!!.findViewById<TextView>(R.id.subitem_value)
            if (valueView != null) {
                valueView.text = ""
            }

            val colorBarView = currentView!!.findViewById<View>(R.id.subitem_colorBar)
            // Also resets a bar that a reused view may have colored for another option.
            colorBarView?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        }

        return currentView
    }

    override fun getCount(): Int {
        return values.size
    }

    override fun getItem(position: Int): SelectOption {
        return values[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids follow list order rather than the option itself.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(convertView, position)!!
    }

    companion object {
        /**
         * Id of the placeholder option that is drawn without a value or color.
         */
        private const val ID_EMPTY_ITEM = "empty_item"
    }
}
