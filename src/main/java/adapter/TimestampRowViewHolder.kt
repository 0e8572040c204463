/*
 * Keeps the row's cell container, which TimestampGridAdapter clears and refills with one specimen
 * cell per label on each bind.
 */
package adapter

import android.view.View
import android.widget.LinearLayout
import com.dorsaza.app.digistatmobile.R

class TimestampRowViewHolder(view: View) : AbstractLegendViewHolder(view) {

    val rowLayout: LinearLayout

    init {
        rowLayout = view.findViewById<View>(R.id.layoutRowCheckinResults) as LinearLayout
    }

}
