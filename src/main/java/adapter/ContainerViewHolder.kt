/*
 * Summary row holder that looks up the LinearLayout with id container once.
 */
package adapter

import android.view.View
import android.widget.LinearLayout
import com.dorsaza.app.digistatmobile.R

class ContainerViewHolder(view: View): AbstractSummaryViewHolder(view) {
    val container = view.findViewById<LinearLayout>(R.id.container)
}
