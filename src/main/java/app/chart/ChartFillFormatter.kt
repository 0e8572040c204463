package app.chart

import chartdata.ChartDataSet
import com.github.mikephil.charting.charts.LineChart
import formatter.LineValueFormatter

/**
 * Where the area under a chart line is filled down to: the value line at position.
 */
class ChartFillFormatter(val position: Int) : LineValueFormatter {
    fun getFillLinePosition(): Float = position.toFloat()

    override fun formatValue(dataSet: ChartDataSet, chart: LineChart): Float = getFillLinePosition()
}
