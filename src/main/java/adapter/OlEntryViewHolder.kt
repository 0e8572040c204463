/*
 * Caches the views of one exam entry card for OlEntryAdapter. These are the root container whose
 * background it colors, and the title, subtitle and date texts. The holder also keeps the layout
 * refilled with detail rows on each bind and the expand button layout, which is shown only when
 * results exist. Each cast throws if its id names another view type.
 */
package adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

internal class OlEntryViewHolder(view: View) : AbstractSeriesViewHolder(view) {

    val container: View

    val titleView: TextView
    val subtitleView: TextView
    val dateView: TextView

    val entriesLayout: LinearLayout
    val expandLayout: LinearLayout

    init {
        // holds root object
        container = view.findViewById(R.id.containerOlEntry)
        titleView = view.findViewById<View>(R.id.title_view) as TextView
        subtitleView = view.findViewById<View>(R.id.subtitle_view) as TextView
        dateView = view.findViewById<View>(R.id.date_view) as TextView

        entriesLayout = view.findViewById<View>(R.id.layoutResultItems) as LinearLayout
        expandLayout = view.findViewById<View>(R.id.layoutExpandCollapseButton) as LinearLayout
    }
}
