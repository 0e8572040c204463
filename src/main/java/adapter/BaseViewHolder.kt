/*
 * Base view holder for the chart rows: looks up the header's title, subtitle, icon, action and
 * count views once, when the holder is built, and starts with visible set to true.
 */
package adapter

import android.view.View
import android.widget.TextView
import com.dorsaza.app.digistatmobile.R

abstract class BaseViewHolder(view: View): AbstractChartViewHolder(view) {
    val logTag5 = BaseViewHolder::class.java.simpleName

    init {
        // The looked-up view is not kept
        view.findViewById<View>(R.id.headerImage)
    }

    val titleView = view.findViewById<View>(R.id.titleHeader)
    val subtitleView = view.findViewById<View>(R.id.subtitleHeader)
    val iconView = view.findViewById<View>(R.id.iconImage)
    val actionView = view.findViewById<View>(R.id.actionImage)
    val countText = view.findViewById<TextView>(R.id.countText)
    var visible = true
}
