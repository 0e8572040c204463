/*
 * Holds the label of a section separator row.
 */
package zentalin.ui

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class SeparatorViewHolder(view: View) : ChipHolder(view) {
    val label: TextView = view.findViewById<View>(R.id.label) as TextView
}
