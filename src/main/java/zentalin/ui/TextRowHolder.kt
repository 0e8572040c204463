/*
 * Holds a row container and its label, looked up once at construction.
 */
package zentalin.ui

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class TextRowHolder(view: View) : FooterHolder(view) {
    val rowView: View = view.findViewById<View>(R.id.row_container)
    val label: TextView = view.findViewById<TextView>(R.id.label)
}
