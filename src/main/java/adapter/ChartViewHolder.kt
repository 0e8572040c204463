/*
 * Chart row holder that adds a LineChart, a label that starts empty and a disabled overlay view to
 * the shared header views.
 */
package adapter

import android.view.View
import com.github.mikephil.charting.charts.LineChart
import com.dorsaza.app.digistatmobile.R

class ChartViewHolder(view: View): BaseViewHolder(view) {
    val tag6 = ChartViewHolder::class.java.simpleName
    val disabledView = view.findViewById<View>(R.id.disabledView)
    val chart = view.findViewById<LineChart>(R.id.chart)
    var label = ""

    /**
     * The layout must contain disabledView, because it is made non-enabled and non-focusable as
     * soon as the holder is built.
     */
    init {
        disabledView.isEnabled = false
        disabledView.isFocusable = false
    }
}
