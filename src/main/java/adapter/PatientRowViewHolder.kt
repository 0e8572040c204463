/*
 * Looks up, once per inflated row, the container, the name, value, unit and status texts, the
 * divider line and the icon, so binding code can set them without searching the view tree. Each
 * as-cast throws ClassCastException if its id names a view of another type.
 */
package adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

internal class PatientRowViewHolder(view: View) : AbstractLabelViewHolder(view) {

    val container: View

    val nameView: TextView
    val valueView: TextView

    val unitView: TextView

    val statusView: TextView

    val dividerView: View

    val iconView: ImageView

    init {
        // holds root object
        container = view.findViewById(R.id.container)


        nameView = view.findViewById<View>(R.id.nameTextView) as TextView
        valueView = view.findViewById<View>(R.id.valueTextView) as TextView

        unitView = view.findViewById<View>(R.id.tvUnit) as TextView

        statusView = view.findViewById<View>(R.id.statusTextView) as TextView

        dividerView = view.findViewById(R.id.dividerLine)

        iconView = view.findViewById(R.id.iconView)
    }
}
