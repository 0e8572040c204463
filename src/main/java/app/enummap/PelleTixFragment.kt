package app.enummap

import android.graphics.Color
import alarms.DisplaySettings
import alarms.MinuteLabel
import alarms.TimeRangeDialog
import alarmstats.DeviceEvent
import alarmstats.PelleTix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.archive.Logger2
import app.fennelia.ui.DispatchListener
import bindings.DialogBinding
import app.callbacks3.UiCallback
import app.error.ServerError
import app.stats.ChartColors
import com.dorsaza.app.digistatmobile.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import domain.ValueFormatterAdapter
import statsmodel.FilterSelectedEvent
import statsmodel.FilterState

/**
 * The alarm statistics report of one patient: a bar chart of the alarms over the chosen time
 * range and two pie charts of the manual events and actions.
 */
class PelleTixFragment(var selectedStats: PelleTix? = null) : PatientFragmentBase() {
    val logTag: String = PelleTixFragment::class.java.simpleName

    var patientItem: ValueFormatterAdapter? = null

    /** The time range in minutes; 0 lets the module use its configured range. */
    val defaultFilter = 0

    var currentFilter = defaultFilter

    val filterState = FilterState(defaultFilter)

    val chartRenderer = StatsChartRenderer()

    val deviceEvents = ArrayList<DeviceEvent?>()

    lateinit var statsLoader: UiCallback
    lateinit var patientBarChart: BarChart
    lateinit var patientProgress: View
    lateinit var progressView: View
    lateinit var viewEmptyState: View
    lateinit var pieChartAlarmLevel: PieChart
    lateinit var pieChartDeviceType: PieChart

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.as_report_fragment, container, false)
        patientBarChart = view.findViewById(R.id.as_report_bar_chart)
        patientProgress = view.findViewById(R.id.as_report_progress)
        progressView = view.findViewById(R.id.as_report_progress_view)
        viewEmptyState = view.findViewById(R.id.as_report_empty)
        pieChartAlarmLevel = view.findViewById(R.id.as_report_pie_level)
        pieChartDeviceType = view.findViewById(R.id.as_report_pie_type)
        // The time range button offers the current range and longer ones; the pick refreshes both charts.
        view.findViewById<View>(R.id.as_report_time_range).setOnClickListener {
            val host = activity ?: return@setOnClickListener
            val minutes = if (currentFilter != defaultFilter) currentFilter else host.module?.chartConfig?.lowIndex ?: 0
            val dialog = TimeRangeDialog(host, minutes)
            dialog.binding = DialogBinding { DispatchListener(0, this).onSuccess(FilterSelectedEvent((it as MinuteLabel).minutes)) }
            dialog.show()
        }
        val settings = DisplaySettings()
        statsLoader = UiCallback(
            0,
            ChartColors(
                settings.dangerColor, settings.warningColor, settings.normalColor,
                arrayOf(
                    getString(R.string.notification_channel_high_name),
                    getString(R.string.notification_channel_medium_name),
                    getString(R.string.notification_channel_low_name)
                ),
                settings.emptyText,
                Color.GRAY,
                arrayListOf(Color.BLUE, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.DKGRAY)
            )
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val stats = selectedStats
        if (stats != null) {
            showStats(stats)
        } else {
            ChartUpdateTask(this, 1).run()
            val item = patientItem
            val module = activity?.module
            if (item != null && module != null) {
                module.requestChartData(arrayListOf(item.patientId), currentFilter)
                module.requestAlarmHistoryForItem(currentFilter, item.patientId)
            }
        }
    }

    /**
     * The bar chart takes the height that its container gives it, less the room of the progress
     * view while that shows.
     */
    fun adjustChartHeight() {
        val parent = patientBarChart.parent as? View ?: return
        val params = patientBarChart.layoutParams
        val progress = if (progressView.visibility == View.VISIBLE) progressView.height else 0
        params.height = Math.max(0, parent.height - progress)
        patientBarChart.layoutParams = params
    }

    /** Statistics with no alarms for the selected patient, drawn while no data came. */
    fun buildEmptyStats(): PelleTix {
        val stats = PelleTix()
        stats.patientRef = patientItem?.patientId ?: ""
        return stats
    }

    private fun showStats(stats: PelleTix) {
        selectedStats = stats
        patientProgress.visibility = View.GONE
        progressView.visibility = View.GONE
        chartRenderer.primary = activity?.module?.chartConfig
        chartRenderer.setupBarChart(patientBarChart, stats)
        patientBarChart.visibility = View.VISIBLE
        viewEmptyState.visibility = if (stats.deviceEventStats.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun showEventStats(patientEventStatsList: ArrayList<*>, error: ServerError?) {
        if (error != null) {
            Logger2.warn(logTag, "showEventStats: error=$error")
            showStats(buildEmptyStats())
            return
        }
        val patientId = patientItem?.patientId
        val stats = patientEventStatsList.filterIsInstance<PelleTix>()
            .firstOrNull { patientId == null || it.patientRef.equals(patientId, ignoreCase = true) }
        showStats(stats ?: buildEmptyStats())
    }

    override fun showEvents(patientDeviceEvents: ArrayList<*>, error: ServerError?) {
        if (error != null) {
            Logger2.warn(logTag, "showEvents: error=$error")
            return
        }
        deviceEvents.clear()
        deviceEvents.addAll(patientDeviceEvents.filterIsInstance<DeviceEvent>())
        ChartUpdateTask(this, 0).run()
    }
}
