/*
 * A Runnable that applies one of two UI updates to a PelleTixFragment, chosen by the mode fixed at
 * construction. Mode 0 feeds the fragment's first device event into its two pie charts through
 * statsLoader. Every other mode hides the patient bar chart, shows the progress views and removes
 * the empty-state view.
 */
package app.enummap

import android.view.View
import app.callbacks3.UiCallback
import com.github.mikephil.charting.charts.PieChart
import com.dorsaza.app.digistatmobile.R
import alarmstats.DeviceEvent

class ChartUpdateTask(private val fragment: PelleTixFragment, private val mode: Int) :
    Runnable {
    override fun run() {
        when (this.mode) {
            // With an empty event list nothing is drawn. Both charts read element 0 only, and they
            // are told apart by the index (0 for the alarm-level chart, 1 for the device-type
            // chart) and their title strings.
            0 -> if (this.fragment.deviceEvents.size > 0) {
                val setupPieChart: UiCallback = this.fragment.statsLoader
                val pieChart: PieChart = this.fragment.pieChartAlarmLevel
                val deviceEvent: DeviceEvent? = this.fragment.deviceEvents[0] as DeviceEvent
                val string: String = this.fragment.getString(R.string.hand_made_events)
                setupPieChart.setupPieChart(pieChart, deviceEvent, 0, string)
                this.fragment.statsLoader.setupPieChart(
                    this.fragment.pieChartDeviceType,
                    this.fragment.deviceEvents[0] as DeviceEvent?, 1,
                    this.fragment.getString(R.string.hand_made_actions)
                )
            }
            // Modes 1 and any other value run identical steps. The bar chart is made INVISIBLE
            // rather than GONE, so it keeps its place in the layout while the progress views cover
            // it.
            1 -> {
                this.fragment.patientBarChart.visibility = View.INVISIBLE
                this.fragment.patientProgress.visibility = View.VISIBLE
                this.fragment.progressView.visibility = View.VISIBLE
                this.fragment.viewEmptyState.visibility = View.GONE
            }
            else -> {
                this.fragment.patientBarChart.visibility = View.INVISIBLE
                this.fragment.patientProgress.visibility = View.VISIBLE
                this.fragment.progressView.visibility = View.VISIBLE
                this.fragment.viewEmptyState.visibility = View.GONE
            }
        }
    }
}
