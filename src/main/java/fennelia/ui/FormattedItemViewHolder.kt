/*
 * Holds the name, status, container and background views of one inflated device_event_row, looked
 * up once so FormattedItemAdapter can restyle them on every bind without searching the view tree
 * again.
 */
package fennelia.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.R

class FormattedItemViewHolder (view: View) :
    RecyclerView.ViewHolder(view) {
    val titleTextView: TextView = view.findViewById<TextView>(R.id.name)
    val statusTextView: TextView = view.findViewById<TextView>(R.id.status)
    val rowContainerLayout: LinearLayout = view.findViewById<LinearLayout>(R.id.containerLayout)
    val backgroundView: View = view.findViewById<View>(R.id.bkgView)
}
