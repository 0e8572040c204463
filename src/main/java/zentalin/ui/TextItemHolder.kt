/*
 * Holds a clickable row and its label for rule list rows.
 */
package zentalin.ui

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class TextItemHolder(view: View) : HeaderHolder(view) {
    val rowView: View = view.findViewById<View>(R.id.row)
    val label: TextView = view.findViewById<TextView>(R.id.label)
}
