/*
 * Holds the header text view of a separator row, which DomainAdapter fills.
 */
package app.form.ui

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

internal class SeparatorHolder(view: View) : NoteFooterViewHolder(view) {
	val headerText: TextView = view.findViewById<View>(R.id.header) as TextView
}
