/*
 * Holds the label view of a separator row in the patient list, which is filled with a domain
 * item's key.
 */
package app.list

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class DomainSeparatorHolder(itemView: View) : ListHolder(itemView) {
    val labelText: TextView = itemView.findViewById<View>(R.id.labelText) as TextView
}
