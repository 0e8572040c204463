/*
 * Looks up, once per inflated patient row, the views that DomainAdapter fills on each bind;
 * labelRow and labelText are nullable and only reached through safe calls.
 */
package app.form.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class DomainItemHolder(view: View) : NoteFooterViewHolder(view) {
	val container: View = view.findViewById(R.id.dataContainer)
	val clickableRow: View = view.findViewById(R.id.clickableRow)
	val titleText: TextView = view.findViewById(R.id.bed)
	val subtitleText: TextView = view.findViewById(R.id.patient)
	val detailText: TextView = view.findViewById(R.id.patient_details)
	val ageText: TextView = view.findViewById(R.id.age)
	val labelRow: View? = view.findViewById(R.id.msgContainer)
	val labelText: TextView? = view.findViewById<View>(R.id.msg) as TextView
	val flagIcon: ImageView = view.findViewById(R.id.info_icon)
}
