/*
 * Holds the clickable container and title text of a grid header row for GridAdapter2.
 */
package adapter

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

class GridHeaderViewHolder(view: View): AbstractFooterViewHolder(view) {
    val rowView = view.findViewById<View>(R.id.cellContainer)
    val titleText = view.findViewById<TextView>(R.id.headerText)
}
