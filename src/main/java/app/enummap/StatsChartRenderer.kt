package app.enummap

import alarms.StateHolder
import alarmstats.PelleTix
import androidx.core.content.ContextCompat
import app.chart.ChartController
import com.dorsaza.app.digistatmobile.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

/**
 * Draws a patient's alarm statistics as bars, one a time of the statistics, its height the
 * number of alarms then. The primary state holds the range shown: only the last
 * visibleCount times are drawn when it is set, against an axis up to its highIndex (the
 * configured highest value).
 */
class StatsChartRenderer {
    var primary: StateHolder? = null
    var secondary: ChartController? = null

    fun setupBarChart(chart: BarChart, stats: PelleTix) {
        val entries = ArrayList<BarEntry>()
        for (stat in stats.deviceEventStats) {
            val count = stat.highPriorityCount + stat.mediumPriorityCount + stat.lowPriorityCount
            entries.add(BarEntry(stat.dateTimeUtc.toFloat(), count.toFloat()))
        }
        val visible = primary?.visibleCount ?: 0
        val shown = if (visible > 0 && visible < entries.size) entries.subList(entries.size - visible, entries.size) else entries
        chart.axisLeft.axisMaximum = (primary?.highIndex ?: 0).toFloat()
        val dataSet = BarDataSet(ArrayList(shown), stats.patientRef)
        dataSet.setColor(ContextCompat.getColor(chart.context, R.color.accent_blue))
        chart.data = BarData(dataSet)
    }
}
