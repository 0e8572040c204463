/*
 * Holds the label TextView in which ItemAdapter shows a separator's key.
 */
package adapter

import com.dorsaza.app.digistatmobile.R

import android.view.View
import android.widget.TextView

class SeparatorViewHolder(view: View) : AbstractLabelViewHolder(view) {
    val label: TextView = view.findViewById<View>(R.id.textview_label) as TextView
}
