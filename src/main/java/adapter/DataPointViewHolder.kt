/*
 * Row holder for the data rows that GridAdapter2 binds. It looks up the clickable cell container,
 * the label, value, unit, note and flag texts, the divider and the interval footer once, so each
 * bind only sets their text and visibility.
 */
package adapter

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class DataPointViewHolder(view: View): AbstractFooterViewHolder(view) {
    val rowView = view.findViewById<View>(R.id.cellContainer)
    val labelText = view.findViewById<TextView>(R.id.gridLabelText)
    val valueText = view.findViewById<TextView>(R.id.gridValueText)
    val unitText = view.findViewById<TextView>(R.id.unitText)
    val noteText = view.findViewById<TextView>(R.id.noteText)
    val flagText = view.findViewById<TextView>(R.id.flagText)
    val divider = view.findViewById<View>(R.id.divider)
    val footer = view.findViewById<View>(R.id.intervalFooter)
}
