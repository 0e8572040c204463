/*
 * Holds the views of one patient row, looked up by id when the holder is created so
 * DomainListAdapter3 can fill them on each bind. divider is typed nullable, so the adapter skips
 * it when the layout lacks it, while the other views are expected to exist.
 */
package app.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class PatientHolder(itemView: View) : ListHolder(itemView) {
    val root: View = itemView.findViewById(R.id.patientItem)
    val nameText: TextView = itemView.findViewById(R.id.patientNameText)
    val ageText: TextView = itemView.findViewById(R.id.ageText)
    val bornText: TextView = itemView.findViewById(R.id.patientBornText)
    val divider: View? = itemView.findViewById(R.id.extraDivider)
    val extraText: TextView? = itemView.findViewById<View>(R.id.extraText) as TextView
    val actionRow: View = itemView.findViewById(R.id.actionRow)
    val photoIcon: ImageView = itemView.findViewById(R.id.photoIcon)
    val editIcon: ImageView = itemView.findViewById(R.id.editIcon)


    val pictureView : ImageView = itemView.findViewById(R.id.picture)
}
