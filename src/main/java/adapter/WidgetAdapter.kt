/*
 * Renders a list of patient widgets in a RecyclerView, picking one of three item layouts from each
 * widget's type and drawing a line chart for the chart-like types. For a chart row,
 * onBindViewHolder first places a sliding indicator using the chart's previous data, then
 * drawLineChart rebuilds axes, series, symbols and legend from the widget's ChartWidgetConfig.
 * Colors, time range and formatters come from the chart manager found through the view's context.
 * Fields set outside the bind path drive later binds: updateSlidingIndicator stores a position and
 * value and rebinds every row, and a pending click in scheduledClick, clickedPosition, onClickX
 * and onClickY is consumed once when its row is next bound. A consumed click resolves the touched
 * data point and, through the attached fragment, may open a ParameterListDialog for it.
 */
package adapter

import android.graphics.Color
import android.graphics.DashPathEffect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cynelio.listeners.WidgetClickListener
import app.chart.ChartFillFormatter
import app.chart.DispatchListener
import app.chart.LabelAxisFormatter
import app.collections.KindComparator
import recycler.BaseRecyclerAdapter
import app.common.CallbackHandler
import app.common.ChartTouchListener
import app.common.Bed as TaskHandler
import app.diary.DiaryNoteMapper
import app.diary.model.Alignment
import app.diary.model.DataPoint
import app.diary.model.DataSeries
import app.diary.model.GridShowType
import app.diary.model.LegendPositionType
import app.diary.model.LineInterpolationType
import app.diary.model.LineStyleType
import app.diary.model.ParameterConfiguration
import app.diary.model.DisplayMode
import app.diary.model.WidgetPatientData
import app.diary.model.WidgetType
import app.motion.MotionUtils
import app.online.dialog.ParameterListDialog
import app.online.ui.OnlineWidgetsFragment
import app.online.ui.WidgetDismissListener
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.MPPointD
import com.dorsaza.app.digistatmobile.R
import app.diary.model.ChartWidgetConfig
import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter

/**
 * Each row is bound from widgets[position], so the list and the notify calls made on this adapter
 * must stay in step; view types are the TYPE_ constants of the companion object.
 */
class WidgetAdapter(data: ArrayList<WidgetPatientData>) : BaseRecyclerAdapter() {

    /**
     * Log tag taken from the class's simple name.
     */
    val tag: String = WidgetAdapter::class.java.simpleName
    /**
     * The very list object passed to the constructor, so the caller's later changes to it show
     * here once the matching notify call is made.
     */
    val widgets: ArrayList<WidgetPatientData>
    /**
     * Consulted when a pending click may open a dialog, and handed to the chart manager as its
     * data source at the end of drawLineChart; while null, a resolved click is dropped.
     */
    var fragment: OnlineWidgetsFragment? = null

    /**
     * Passed to Color.parseColor on a chart bind whenever it differs from the color that holder
     * last applied, so it must be a color string parseColor accepts, such as "#RRGGBB".
     */
    var slidingIndicatorColor = ""

    /**
     * When true, the next bind of row clickedPosition resolves the touch at onClickX, onClickY
     * against that row's chart and clears this flag.
     */
    var scheduledClick = false
    var onClickX = 0f
    var onClickY = 0f

    /**
     * Row that owns the pending click; -1 stands for no row.
     */
    var clickedPosition = -1

    /**
     * Zero or less hides the indicator on every chart row that draws it; any positive value shows
     * it.
     */
    var indicatorX = 0
    /**
     * An x-axis value, converted to pixels separately for each chart, so every row places the
     * indicator on its own scale.
     */
    var indicatorValue = 0L

    init {
        widgets = data
    }

    override fun getItemCount(): Int {
        return widgets.size
    }

    /**
     * The three chart types share TYPE_CHART, the two grid types share TYPE_EXTRA, and every other
     * type falls back to TYPE_BASE. The log line already reads widgets[position], so a position
     * outside the list throws before the mapping.
     */
    override fun getItemViewType(position: Int): Int {
        Logger2.verbose(tag, String.format("getItemViewType: #%d %s", position, widgets[position].widgetType))
        val widget = widgets[position]

        return when (widget.widgetType) {
            WidgetType.CHART -> {
                TYPE_CHART
            }
            WidgetType.CHART_CUSTOM_QUERY -> {
                TYPE_CHART
            }
            WidgetType.EVENTS -> {
                TYPE_CHART
            }
            WidgetType.GRID -> {
                TYPE_EXTRA
            }
            WidgetType.GRID_CUSTOM_QUERY -> {
                TYPE_EXTRA
            }
            else -> {
                TYPE_BASE
            }
        }
    }

    /**
     * The non-null assertions throw if SavedStateHelpers.inflateView returns null; any view type
     * other than TYPE_CHART and TYPE_EXTRA gets the text layout and a TextEntryViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_CHART -> {
                val itemView = SavedStateHelpers.inflateView(parent, R.layout.entry_with_chart, parent, false)!!
                return ChartViewHolder(itemView)
            }
            TYPE_EXTRA -> {
                val itemView = SavedStateHelpers.inflateView(parent, R.layout.entry_with_chart2, parent, false)!!
                val holder = ExtraViewHolder(itemView)
                val dataCount = itemView.findViewById<TextView>(R.id.dataCount)
                return holder
            }
            else -> {
                val itemView = SavedStateHelpers.inflateView(parent, R.layout.entry_with_text, parent, false)!!
                val holder = TextEntryViewHolder(itemView)
                val textCount = itemView.findViewById<View>(R.id.textCount) as TextView
                return holder
            }
        }
    }

    /**
     * Binds in steps: hint text and click listener for a BaseViewHolder, then, only for a
     * ChartViewHolder, indicator color, indicator position, chart drawing and the pending click.
     * Every holder that is not a ChartViewHolder ends with the unsupported-holder warning, after
     * any BaseViewHolder setup.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Logger2.verbose(tag, String.format("onBindViewHolder::position: %d", position))

        val widget = widgets[position]
        Logger2.info(tag, String.format("onBindViewHolder: WIDGET #%s TYPE: %s, CONFIGURATION JSON: %s",
            widget.widgetId, widget.widgetType, widget.patientFilter.toJson()))

        when (holder) {
            is BaseViewHolder -> {
                holder.countText.text = String.format("%s", widget.hint)
                holder.iconView.visibility = View.VISIBLE
                // A new listener is built on each bind with the current position, so it always
                // refers to the row this holder shows now.
                holder.iconView.setOnClickListener(WidgetClickListener(this, holder, widget, position))
            }
        }

        // Slide indicator
        if (holder is ChartViewHolder) {
            // holder.label caches the color last applied to this holder's indicator, so parsing
            // and setBackgroundColor run only when slidingIndicatorColor changed since the holder
            // was last bound.
            val needUpdate = holder.label != slidingIndicatorColor
            val slidingIndicator = holder.disabledView
            if (needUpdate) {
                holder.label = slidingIndicatorColor
                slidingIndicator.setBackgroundColor(Color.parseColor(slidingIndicatorColor))
            }

            when (widget.widgetType) {
                WidgetType.CHART,
                WidgetType.CHART_CUSTOM_QUERY,
                WidgetType.EVENTS -> {
                    val chart = holder.chart
                    val axisDependency = YAxis.AxisDependency.LEFT

                    // The indicator is positioned only when the chart still holds entries from an
                    // earlier bind, because its transformer maps values to pixels from that data's
                    // axes; a chart without data is drawn first and gets its indicator on a later
                    // bind, for example one triggered by updateSlidingIndicator.
                    if (chart.getData() != null && chart.getData().entryCount > 0) {
                        drawSlidingIndicator(holder, chart, slidingIndicator, axisDependency)
                        drawLineChart(holder, widget)
                    } else {
                        drawLineChart(holder, widget)
                    }

                    // The flags are cleared before the touch is resolved, so a scheduled click is
                    // handled at most once even when it finds nothing; the returns below only
                    // leave the bind, whose drawing is already done.
                    if (scheduledClick && position == clickedPosition) {
                        scheduledClick = false
                        clickedPosition = -1

                        val dragX = onClickX
                        val dragY = onClickY
                        // Resolves the coordinates stored when the click was scheduled against the
                        // chart as it is drawn now.
                        val highlight = chart.getHighlightByTouchPoint(dragX, dragY)
                        val entry = if (highlight != null) chart.data.getEntryForHighlight(highlight) else null
                        if (entry == null) return
                        // getValuesByTouchPoint writes the x-axis value under the touch into
                        // data.x, which becomes the selected timestamp for the distance check
                        // further down.
                        val data = MPPointD.getInstance(0.0, 0.0)
                        chart.getTransformer(axisDependency)
                            .getValuesByTouchPoint(dragX, dragY, data)

                        var point: DataPoint? = null
                        // The last series that yields a point wins; an empty series keeps the
                        // point found before it. Without an entry at the stored touch position,
                        // the click is dropped above.
                        for (entrySet in widget.patientDataRows.dataSeries) {
                            // The entry's float x is truncated to a whole number before the
                            // lookup, so an x of 1234.9 searches for 1234.
                            point = DiaryNoteMapper.findDataPoint(entry.x.toLong(), (entrySet as DataSeries).dataPoints) ?: point
                        }

                        val currentFragment = fragment
                        when (currentFragment) {
                            null -> return
                            else -> {
                                val widgetId = widget.widgetId
                                val dataPoint = point ?: return
                                val selectedTimestamp = DiaryNoteMapper.toEpochMillis(data.x)

                                Logger2.debug(currentFragment.logTag, String.format("onChartClick: widgetId=%s, datasetIndex=%d", widgetId, -1))

                                // If several of the fragment's widgets share this widgetId, the
                                // last one in its list wins; finding none drops the click.
                                var selectedWidget: WidgetPatientData? = null
                                for (item in currentFragment.widgets) {
                                    when (item.widgetId) {
                                        widgetId -> selectedWidget = item
                                    }
                                }

                                when (selectedWidget) {
                                    null -> return
                                    else -> {
                                        // isDialogShown is set just before the dialog is built, so
                                        // another click while it is open only logs a warning.
                                        if (currentFragment.isDialogShown) {
                                            SavedStateHelpers.logWarn("onChartClick: dialog already shown", 0, currentFragment.logTag, arrayOf<Any?>())
                                        } else {
                                            // The dialog opens only when the fragment's offset is
                                            // positive and the point lies within it of the touched
                                            // time. Example: offset 60000 ms, point at 1000000 and
                                            // touch at 1030000 give a distance of 30000, so it
                                            // opens; an offset of 0 never opens it.
                                            if (currentFragment.dataPointsOffsetMs > 0 && Math.abs(dataPoint.timestamp - selectedTimestamp) <= currentFragment.dataPointsOffsetMs) {
                                                currentFragment.isDialogShown = true

                                                // Throws when the fragment is not attached to an
                                                // activity.
                                                val fragmentActivity = currentFragment.activity!!
                                                val parameterListDialog = ParameterListDialog(fragmentActivity)
                                                // Back presses and touches outside do not cancel
                                                // this dialog.
                                                parameterListDialog.setCancelable(false)
                                                parameterListDialog.setOwnerActivity(fragmentActivity)
                                                parameterListDialog.widgetConfig = selectedWidget
                                                // patient receives the resolved DataPoint and
                                                // widgetConfig the fragment's matching widget, not
                                                // the adapter's entry.
                                                parameterListDialog.patient = dataPoint
                                                parameterListDialog.datasetIndex = -1
                                                parameterListDialog.setOnDismissListener(WidgetDismissListener(currentFragment, 1))
                                                parameterListDialog.show()
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Only reached by chart holders whose widget is not a chart type; the cast
                    // below throws ClassCastException when patientFilter is not a
                    // ChartWidgetConfig.
                    SavedStateHelpers.logWarn("UNSUPPORTED WIDGET TYPE --> %s", 1, tag, arrayOf<Any?>(widget.widgetType))

                    val configuration = widget.patientFilter as ChartWidgetConfig
                    val type = configuration.chartType

                    SavedStateHelpers.logWarn("UNSUPPORTED TYPE OF CHART --> %s", 1, tag, arrayOf<Any?>(type))
                }
            }
            return
        }
        // Reached by every holder that is not a ChartViewHolder.
        SavedStateHelpers.logWarn("UNSUPPORTED HOLDER TYPE --> %s", 1, tag, arrayOf<Any?>(widget.widgetType))

    }

    /**
     * Zero is the hidden state, since drawSlidingIndicator sets the indicator GONE for any x of 0
     * or less.
     */
    fun hideSlidingIndicator() {
        Logger2.verbose(tag, "hideSlidingIndicator")
        updateSlidingIndicator(0, 0L)
    }

    /**
     * Stores the position and value, then calls notifyItemChanged once per row, so every row is
     * rebound and each chart row re-runs drawSlidingIndicator with the stored values.
     */
    fun updateSlidingIndicator(x: Int, value: Long) {
        Logger2.verbose(tag, String.format("updateSlidingIndicator: x=%d", x))

        indicatorX = x
        indicatorValue = value

        SavedStateHelpers.logInfo("updateSlidingIndicator: notifyDataSetChanged", 0, tag, arrayOf<Any?>())
        var count = 0
        while (count < widgets.size) {
            notifyItemChanged(count)
            count++
        }
    }

    /**
     * Converts indicatorValue to a pixel with the chart's transformer for the given axis and uses
     * its x as the indicator's left margin; the layout params must be MarginLayoutParams or the
     * cast throws. Example: a value mapping to pixel x 240.7 gives a margin of 240, since toInt
     * truncates.
     */
    private fun drawSlidingIndicator(chartViewHolder: ChartViewHolder, lineChart: LineChart, sliderIndicator: View, axisDependency: YAxis.AxisDependency) {
        Logger2.verbose(chartViewHolder.tag6, String.format("drawSlidingIndicator: x=%d", indicatorX))

        if (indicatorX <= 0) {
            sliderIndicator.visibility = View.GONE
        } else {
            if (sliderIndicator.visibility != View.VISIBLE)
                sliderIndicator.visibility = View.VISIBLE

            val pixel = lineChart
                .getTransformer(axisDependency)
                .getPixelForValues(indicatorValue.toFloat(), 0f)

            val layoutParams = sliderIndicator.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(pixel.x.toInt(), 0, 0, 0)
            sliderIndicator.requestLayout()
        }
    }

    /**
     * Runs in a fixed order: touch behaviour and listeners, x axis from the manager's time range,
     * y-axis ranges and grids, theme colors, data sets rebuilt from widgetData, then the legend.
     * All of it needs a chart manager from the chart's context; without one the chart keeps its
     * previous state. The widget's patientFilter must be a ChartWidgetConfig, or the casts throw.
     */
    fun drawLineChart(chartViewHolder: ChartViewHolder, widgetData: WidgetPatientData) {
        Logger2.verbose(tag, String.format("drawLineChart: widget=%s", widgetData))

        val lineChart = chartViewHolder.chart
        val chartManager = MotionUtils.getChartManager(chartViewHolder.chart.context)

        if (chartManager != null) {
            val widget = widgetData

            SavedStateHelpers.logInfo("drawLineChart: widget=%s", 1, "b", arrayOf<Any?>(widget))

            val configuration = widget.patientFilter as ChartWidgetConfig

            val numOfPoints = when (widget.patientDataRows.dataSeries.size) {
                0 -> 0
                else -> (widget.patientDataRows.dataSeries[0] as DataSeries).dataPoints.size
            }
            // The x-axis label count is defaultStrokeWidth capped at the first series' point
            // count: 6 requested with 4 points gives 4, 3 requested with 10 points gives 3, and no
            // series at all gives 0.
            var requested = configuration.defaultStrokeWidth
            var effective = when {
                requested >= numOfPoints -> numOfPoints
                else -> requested
            }

            Logger2.verbose("b", String.format("applyConfiguration: numOfPoints=%d, requested: %d, assigned: %d",
                numOfPoints,
                configuration.defaultStrokeWidth,
                effective
            ))

            // The description carries the widget label and later a theme text color, but it is
            // disabled and so not drawn.
            val desc = Description()
            desc.text = widget.label
            lineChart.setDescription(desc)
            lineChart.getDescription().isEnabled = false

            lineChart.setTouchEnabled(true)

            // enable dragging, disable scaling
            lineChart.setDragEnabled(true)
            // With highlighting on tap and drag off, the chart marks no selected value itself; the
            // click path in onBindViewHolder finds the touched entry with getHighlightByTouchPoint
            // instead.
            lineChart.setScaleEnabled(false)
            lineChart.setHighlightPerTapEnabled(false)
            lineChart.setHighlightPerDragEnabled(false)

            lineChart.setPinchZoom(false)

            lineChart.setDrawGridBackground(false)

            // Listeners are replaced on each draw, so a recycled chart reports the widgetId of the
            // row it now shows.
            lineChart.setOnTouchListener(ChartTouchListener(lineChart))

            lineChart.setOnChartValueSelectedListener(CallbackHandler(widget.widgetId, chartManager))

            val widgetId = widget.widgetId
            lineChart.setOnChartGestureListener(TaskHandler(widgetId, chartManager))

            val xAxis = lineChart.getXAxis()

            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
            // Labels sit below the chart; avoiding first and last clipping keeps the edge labels
            // inside the view, and the 16f bottom offset leaves room for them.
            xAxis.setAvoidFirstLastClipping(true)
            lineChart.setExtraBottomOffset(16f)
            xAxis.setDrawGridLines(configuration.gridLines == GridShowType.BOTH_AXIS)
            // The x range comes from the chart manager rather than the data, so the chart spans
            // minTime to maxTime whatever its points cover.
            xAxis.axisMinimum = chartManager.minTime
            xAxis.axisMaximum = chartManager.maxTime
            xAxis.setLabelCount(effective)
            xAxis.apply { // style vertical lines
                // enable grid dashed lines
                enableGridDashedLine(10f, 5f, 0f)
            }

            // loads y-axis settings (left)
            val leftAxis = lineChart.getAxisLeft()
            // loads y-axis settings (right)
            val rightAxis = lineChart.getAxisRight()

            // set y-axis custom ranges (if enabled)
            when {
                // An open range leaves the axis to scale from the data; otherwise leftAxisRange[0]
                // is the minimum and [1] the maximum, so [0, 200] fixes the axis to 0..200. The
                // same pair later marks points outside it.
                configuration.hasYAxisRangeOpen(Alignment.LEFT) -> {
                    SavedStateHelpers.logDebug("applyConfiguration: DEBUG: no range for Axis Y left in widget id: %s", 1, "b", arrayOf<Any?>(widget.widgetId))
                }
                else -> {
                    leftAxis.setAxisMinimum(configuration.leftAxisRange[0])
                    leftAxis.setAxisMaximum(configuration.leftAxisRange[1])

                    leftAxis.setAxisMinimum(configuration.leftAxisRange[0])
                    leftAxis.setAxisMaximum(configuration.leftAxisRange[1])

                    SavedStateHelpers.logInfo("applyConfiguration: apply min=%.2f, max=%.2f to Axis Y left in widget id: %s", 3,
                        "b",
                        arrayOf<Any?>(leftAxis.axisMinimum, leftAxis.axisMaximum, widget.widgetId))
                }
            }

            when {
                // Same rule for the right axis with rightAxisRange.
                configuration.hasYAxisRangeOpen(Alignment.RIGHT) -> {
                    SavedStateHelpers.logDebug("applyConfiguration: DEBUG: no range for Axis Y right in widget id: %s", 1, "b", arrayOf<Any?>(widget.widgetId))
                }
                else -> {
                    rightAxis.setAxisMinimum(configuration.rightAxisRange[0])
                    rightAxis.setAxisMaximum(configuration.rightAxisRange[1])

                    rightAxis.setAxisMinimum(configuration.rightAxisRange[0])
                    rightAxis.setAxisMaximum(configuration.rightAxisRange[1])

                    SavedStateHelpers.logInfo("applyConfiguration: apply min=%.2f, max=%.2f to Axis Y right in widget id: %s", 3,
                        "b",
                        arrayOf<Any?>(rightAxis.axisMinimum, rightAxis.axisMaximum, widget.widgetId))
                }
            }

            // the right axis is shown only if a parameter refers to it
            lineChart.getAxisRight().isEnabled = configuration.parameters.any { (it as OLWidgetParameter).alignment == Alignment.RIGHT }

            // Horizontal grid lines follow the same BOTH_AXIS setting as the vertical ones.
            leftAxis.setDrawGridLines(configuration.gridLines == GridShowType.BOTH_AXIS)
            rightAxis.setDrawGridLines(configuration.gridLines == GridShowType.BOTH_AXIS)

            // A sampleSize of -1 or below leaves the axis untouched. Otherwise the label count is
            // kept between 2 and 25, without forcing that many labels.
            if (configuration.sampleSize > -1) {
                leftAxis.setLabelCount(configuration.sampleSize, false)
            }

            // An empty manager label falls back to the string resource as the text shown while the
            // chart has no data.
            if (chartManager.label.isEmpty()) {
                lineChart.setNoDataText(lineChart.context.getString(R.string.label_line_chart_no_data))
            } else {
                lineChart.setNoDataText(chartManager.label)
            }

            // Apply theme colors
            when (chartManager.theme) {
                // Any theme other than DARK takes the light variants of every color.
                ParameterConfiguration.DARK -> {
                    // X-axis label color
                    xAxis.textColor = Color.parseColor(configuration.axisXTextColorDark)

                    // Left axis label color
                    leftAxis.textColor = Color.parseColor(configuration.leftAxisTextColorDark)

                    // Right axis label color
                    rightAxis.textColor = Color.parseColor(configuration.rightAxisTextColorDark)

                    // Chart view background color
                    lineChart.setBackgroundColor(Color.parseColor(configuration.backgroundColorDark))

                    // Description label color
                    desc.textColor = Color.parseColor(configuration.axisXTextColorDark)
                }
                else -> {
                    // X-axis label color
                    xAxis.textColor = Color.parseColor(configuration.axisXTextColorLight)

                    // Left axis label color
                    leftAxis.textColor = Color.parseColor(configuration.leftAxisTextColorLight)

                    // Right axis label color
                    rightAxis.textColor = Color.parseColor(configuration.rightAxisTextColorLight)

                    // Chart view background color
                    lineChart.setBackgroundColor(Color.parseColor(configuration.backgroundColorLight))

                    // Description label color
                    desc.textColor = Color.parseColor(configuration.axisXTextColorLight)
                }
            }

            // set data
            val dataList = widgetData.patientDataRows.dataSeries

            // Empty data only logs here; below, no series is built and the chart keeps null data.
            if (dataList.isEmpty()) {
                SavedStateHelpers.logWarn("setLineData: WARN! No data in valuesList! Widget '%s'", 1, "b", arrayOf<Any?>(widgetData.widgetId))
            }

            val config = widget.patientFilter as ChartWidgetConfig
            Logger2.debug("b", String.format("setLineData: widget=%s, data series: %d, parameters: %s", widget.widgetId, dataList.size, config.getParameters()))

            // A count mismatch between series and configured parameters only logs; each series is
            // still drawn with the parameter matched by createParameter.
            val size = config.getParameters().size
            when {
                dataList.size != size -> {
                    SavedStateHelpers.logWarn("setLineData: WARN: could not draw some series! widget=%s, data expected: %d, found: %d",
                        3, "b", arrayOf<Any?>(widget.widgetId, size, dataList.size))
                }
            }

            // Clears the previous data first, so a recycled chart cannot keep the series of the
            // row it showed before.
            lineChart.setData(null)

            val dsEntries = arrayListOf<LineDataSet>()
            if (lineChart.getData() != null && lineChart.getData().dataSetCount > 0) {
                Logger2.warn("b", String.format("setLineData: CHECK"))

                lineChart.getData().notifyDataChanged()
                lineChart.notifyDataSetChanged()
            } else {
                // Raised past the largest data set for setMaxVisibleValueCount. Example: sets of
                // 80, 150 and 120 entries raise it to 151 and leave it there, since 120 is not
                // above 151.
                var maxVal = 100

                // Drawing depends only on the first series: when it has no points, no data set is
                // built for any series and the chart shows its no-data text.
                val lastSeen = when {
                    widget.patientDataRows.dataSeries.isNotEmpty() -> (widget.patientDataRows.dataSeries[0] as DataSeries).dataPoints.size
                    else -> 0
                }

                if (lastSeen < 1) {
                    SavedStateHelpers.logWarn("setLineData: WARN no data! widget '%s'", 1, "b", arrayOf<Any?>(widget.widgetId))
                } else {
                    for (i in dataList.indices) {
                        val data = dataList[i] as DataSeries
                        val parameterId = data.parameterId

                        val entries = arrayListOf<Entry>()
                        val pointList = data.dataPoints
                        val pointListIterator = pointList.iterator()

                        while (pointListIterator.hasNext()) {
                            val dataPoint = pointListIterator.next()
                            val dataValue = dataPoint.value
                            val timeValue = dataPoint.timestamp.toFloat()

                            // values not yet finalized carry a "(!)" marker
                            if (dataValue.contains("(!)")) {
                                // The cleaned text is written back into the DataPoint, so later
                                // binds no longer see the marker; "37.5 (!)" becomes "37.5".
                                val replaceValue = dataValue.replace("(!)", "")
                                dataPoint.value = replaceValue.trim().toString()
                            }

                            // Throws NumberFormatException when the value, with the marker
                            // removed, is not a number.
                            val numericValue = dataPoint.value.toFloat()

                            val datum = Entry(timeValue, numericValue)
                            // Each entry carries its source DataPoint as its data object.
                            datum.data = dataPoint
                            entries.add(datum)
                        }

                        entries.sortWith(KindComparator(25))
                        SavedStateHelpers.logInfo("setLineData: serie #%d data.size=%d, values=%s", 3, "b", arrayOf<Any?>(i, entries.size, entries))

                        // Logs the first and last points; an empty series throws
                        // IndexOutOfBoundsException here, which is caught so the series still gets
                        // a data set, with no entries.
                        try {
                            val extreme = pointList[0]
                            val last = pointList[pointList.size - 1]

                            Logger2.verbose("b", String.format("setLineData: serie #%d parameter '%d', lower datapoint: %s, higher datapoint: %s", i, parameterId, extreme.toDebugString(), last.toDebugString()))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Throws when createParameter finds no parameter for this id and series
                        // index.
                        val widgetParameter = config.createParameter(parameterId, data.index)!!

                        SavedStateHelpers.logInfo("applySymbol: (parameter id: %d queryId: %d), points: %d, symbol: %s", 4, "b",
                            arrayOf<Any?>(widgetParameter.parameterId, widgetParameter.queryId, entries.size, widgetParameter.minMode))

                        // A minMode other than NONE puts one marker drawable on every entry, the
                        // same tinted instance shared by all; DARK tints with fillColor and other
                        // themes with borderColor, matching the line color set below.
                        val symbol = widgetParameter.minMode
                        if (symbol != DisplayMode.NONE) {

                            val symbolResource = DisplayMode.toResourceId(symbol.code)

                            val context = chartManager.context
                            val finalResourceId = symbolResource
                            val symbolDrawable = MotionUtils.getDrawableOrNull(context, finalResourceId)

                            val symbolColor = when (chartManager.theme) {
                                ParameterConfiguration.DARK -> widgetParameter.fillColor
                                else -> widgetParameter.borderColor
                            }
                            symbolDrawable?.setTint(Color.parseColor(symbolColor))

                            entries.forEach() {
                                it.icon = symbolDrawable
                            }
                        }

                        // Out-of-range markers need a closed range on the axis this parameter is
                        // aligned to; a parameter on an open axis, or with another alignment,
                        // leaves outboundRange empty and gets none.
                        val aValue = widgetParameter.valueMode
                        if (aValue == DisplayMode.NONE) {
                            SavedStateHelpers.logInfo("drawOutboundSymbol: no symbol defined for current (parameter id: %d queryId: %d)", 2, "b", arrayOf<Any?>(widgetParameter.parameterId, widgetParameter.queryId))
                        } else {
                            var outboundRange: MutableList<Float> = arrayListOf<Float>()

                            when {
                                widgetParameter.alignment == Alignment.LEFT && !configuration.hasYAxisRangeOpen(Alignment.LEFT)
                                -> {
                                    for (bound in configuration.leftAxisRange) {
                                        outboundRange.add(bound)
                                    }
                                }
                                widgetParameter.alignment == Alignment.RIGHT && !configuration.hasYAxisRangeOpen(Alignment.RIGHT)
                                -> {
                                    for (bound in configuration.rightAxisRange) {
                                        outboundRange.add(bound)
                                    }
                                }
                            }

                            when (outboundRange.isEmpty()) {
                                true -> {
                                    SavedStateHelpers.logDebug("drawOutboundSymbol: DEBUG: no outboundRange so no symbol to draw", 0, "b", arrayOf<Any?>())
                                }
                                false -> {
                                    Logger2.verbose("b", String.format("drawOutboundSymbol: parameter id: %d, label: %s, points: %d, outboundSymbol: %s, outboundRange: %s",
                                        widgetParameter.parameterId, widgetParameter.label, entries.size, widgetParameter.valueMode, outboundRange))

                                    // With a range of [0, 100], an entry at -3 gets the low icon,
                                    // one at 120 the high icon and one at 50 none; each icon is
                                    // tinted red and set through setOutboundIcon, apart from the
                                    // marker icon.
                                    for (dataPoint in entries) {
                                        // below the range: low symbol, above the range: high symbol
                                        val resourceId = when {
                                            dataPoint.y < outboundRange[0] -> DisplayMode.toResourceId(5)
                                            dataPoint.y > outboundRange[1] -> DisplayMode.toResourceId(4)
                                            else -> 0
                                        }

                                        if (resourceId > 0) {
                                            val context = chartManager.context
                                            val finalResourceId = resourceId
                                            val symbolDrawable = MotionUtils.getDrawableOrNull(context, finalResourceId)

                                            val symbolColor = Color.RED
                                            symbolDrawable?.setTint(symbolColor)

                                            SavedStateHelpers.logDebug("drawOutboundSymbol: DEBUG outbound entry found: %s, resourceId=%d", 2, "b", arrayOf<Any?>(dataPoint, resourceId))

                                            dataPoint.setOutboundIcon(symbolDrawable)
                                        }
                                    }
                                }
                            }
                        }

                        val seriesLabel = widgetParameter.label
                        val dataSet = LineDataSet(entries, seriesLabel)

                        val values = dataSet.values

                        dataSet.setHighlightLineWidth(0.5f)
                        // Every set starts with ChartFillFormatter; only the AREA style with a
                        // fill color swaps it for DispatchListener.
                        dataSet.setFillFormatter(ChartFillFormatter(8))
                        dataSet.setDrawIcons(widgetParameter.minMode != DisplayMode.NONE)

                        // The dash arguments are line length, space length and phase: NONE uses a
                        // zero-length dash with 10 spacing, DASHED 10 on and 5 off, DOTTED and
                        // DASH_AND_DOT both 5 on and 5 off; AREA and any other mode keep a solid
                        // line.
                        when (widgetParameter.updateMode) {
                            LineStyleType.NONE -> {
                                run {
                                    dataSet.enableDashedLine(0f, 10f, 0f)
                                }
                            }
                            LineStyleType.DASHED -> {
                                run {
                                    dataSet.enableDashedLine(10f, 5f, 0f)
                                }
                            }
                            LineStyleType.DOTTED, LineStyleType.DASH_AND_DOT -> {
                                run {
                                    dataSet.enableDashedLine(5f, 5f, 0f)
                                }
                            }

                            LineStyleType.AREA -> {

                                // The fill color comes from maxLabel under DARK and minLabel
                                // otherwise; scale is the opacity fraction, so 0.5 gives an alpha
                                // of 127, truncated from 127.5.
                                val areaColor = if (chartManager.theme == ParameterConfiguration.DARK) widgetParameter.maxLabel else widgetParameter.minLabel

                                SavedStateHelpers.logInfo("setLineData: serie #%d, parameter '%s' --- DEBUG: widget #%s LineStyleType.AREA detected, fill color: %s, opacity: %.2f - %d",
                                    6, "b",
                                    arrayOf<Any?>(i, widgetParameter.parameterId, widget.widgetId, areaColor, widgetParameter.scale, (widgetParameter.scale * 255).toInt()))

                                // An empty fill color only logs a warning and leaves the set
                                // unfilled.
                                when {
                                    areaColor != ""
                                    -> {
                                        dataSet.setDrawFilled(true)
                                        dataSet.setFillFormatter(DispatchListener(0, lineChart))
                                        dataSet.setFillAlpha((widgetParameter.scale * 255).toInt())
                                        dataSet.setFillColor(Color.parseColor(areaColor))
                                    }
                                    else -> {
                                        SavedStateHelpers.logWarn("setLineData: serie #%d, parameter '%s' --- WARN: widget #%s LineStyleType.AREA detected but missing fill color!", 3, "b", arrayOf<Any?>(i, widgetParameter.parameterId, widget.widgetId))
                                    }
                                }

                            }
                            else -> {
                            }
                        }
                        val lineShape = widgetParameter.scaleType
                        // Any other shape keeps the linear mode the set is built with.
                        if (lineShape == LineInterpolationType.LINEAR) {
                            dataSet.setMode(LineDataSet.Mode.LINEAR)
                        } else if (lineShape == LineInterpolationType.STEP) {
                            dataSet.setMode(LineDataSet.Mode.STEPPED)
                        } else if (lineShape == LineInterpolationType.CURVED) {
                            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER)
                        }

                        // These per-parameter colors replace the default line and circle colors.
                        // Color.parseColor throws on a malformed color string.
                        when (chartManager.theme) {
                            ParameterConfiguration.DARK -> {
                                run {
                                    val axisLineColor = Color.parseColor(widgetParameter.fillColor)
                                    dataSet.setColor(axisLineColor)

                                    val symbolColor = Color.parseColor(widgetParameter.fillColor)
                                    dataSet.setCircleColor(symbolColor)
                                }
                            }
                            else -> {
                                run {
                                    val axisLineColor = Color.parseColor(widgetParameter.borderColor)

                                    dataSet.setColor(axisLineColor)

                                    val symbolColor = Color.parseColor(widgetParameter.borderColor)
                                    dataSet.setCircleColor(symbolColor)
                                }
                            }
                        }
                        // Value labels, and their 9f text size, follow the parameter's enabled
                        // flag.
                        dataSet.setDrawValues(widgetParameter.enabled)
                        dataSet.setLineWidth(2f)

                        dataSet.setDrawCircles(false)
                        dataSet.setDrawCircleHole(false)

                        dataSet.setFormLineWidth(1.0F)
                        dataSet.setFormLineDashEffect(run {
                            DashPathEffect(floatArrayOf(10f, 5f), 0f)
                        })
                        dataSet.setFormSize(15f)

                        if (widgetParameter.enabled) {
                            dataSet.setValueTextSize(9f)
                        }

                        // decide which dataset belongs to which ref_YAxis
                        val alignment = widgetParameter.alignment
                        // Any alignment other than LEFT or RIGHT only logs and leaves the set on
                        // the library's default axis, the left one.
                        when {
                            alignment == Alignment.LEFT -> {
                                dataSet.axisDependency = YAxis.AxisDependency.LEFT
                            }
                            alignment == Alignment.RIGHT -> {
                                dataSet.axisDependency = YAxis.AxisDependency.RIGHT
                            }
                            else -> {
                                Logger2.warn("b", "setLineData: WARN! Invalid ref_YAxis! Check widget json configuration!")
                            }
                        }

                        SavedStateHelpers.logInfo("setLineData: serie #%d, parameter '%s' refers to YAxis: %s", 3, "b", arrayOf<Any?>(i, widgetParameter.parameterId, dataSet.axisDependency))

                        if (values.size > maxVal) {
                            maxVal = values.size + 1
                        }
                        dsEntries.add(dataSet)
                    }

                    val data = LineData(dsEntries)
                    lineChart.setData(data)

                    lineChart.setMaxVisibleValueCount(maxVal)

                    // The x-axis labels come from the first series' points, stored in the
                    // manager's settings object, which also serves as the x-axis value formatter.
                    val theSeries = dataList[0] as DataSeries
                    val datePoints = theSeries.dataPoints
                    val settings = chartManager.settings
                    Logger2.verbose(settings.tag, String.format("setValues: values: %d", datePoints.size))
                    settings.values = datePoints

                    lineChart.getXAxis().setValueFormatter(settings)

                    if (lineChart.getAxisLeft().isEnabled) {
                        val leftAxis1 = lineChart.getAxisLeft()

                        // Five labels replace any sampleSize label count applied earlier; the
                        // right axis gets the same only when some parameter is aligned RIGHT, as
                        // enabled above.
                        leftAxis1.setLabelCount(5)
                        val context = chartManager.context
                        leftAxis1.setValueFormatter(LabelAxisFormatter(leftAxis1, context))
                    }

                    if (lineChart.getAxisRight().isEnabled) {
                        val rightAxis1 = lineChart.getAxisRight()

                        rightAxis1.setLabelCount(5)
                        val context = chartManager.context
                        rightAxis1.setValueFormatter(LabelAxisFormatter(rightAxis1, context))
                    }
                }
            }

            // Legend labels and colors
            val legendConfig = widget.patientFilter as ChartWidgetConfig
            val legend = lineChart.getLegend()
            when {
                // NONE turns the legend off; every other position gets the same layout, top,
                // centered and horizontal with wrapping, so its exact value is not read here.
                legendConfig.legendPosition == LegendPositionType.NONE -> {
                    // disabled
                    legend.isEnabled = false
                }
                else -> {
                    legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP)
                    legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER)
                    legend.setOrientation(Legend.LegendOrientation.HORIZONTAL)
                    legend.setWordWrapEnabled(true)

                    legend.setYOffset(8f)

                    legend.setForm(Legend.LegendForm.DEFAULT)

                    // legend text color contrasts with the theme
                    val backgrounColor = when (chartManager.theme) {
                        ParameterConfiguration.DARK -> legendConfig.backgroundColorLight
                        else -> legendConfig.backgroundColorDark
                    }

                    val limitLines = arrayListOf<LegendEntry>()

                    var labels = arrayListOf<String>()
                    // One custom entry per configured parameter, in configuration order, whether
                    // or not a series was drawn for it; its color follows the same theme choice as
                    // its line, and its minMode icon is not tinted.
                    for (parameter in legendConfig.parameters) {
                        val widgetParameter = parameter as OLWidgetParameter
                        SavedStateHelpers.logInfo("getLegendEntries: set parameter: {%s}", 1, "b", arrayOf<Any?>(widgetParameter))

                        val colorHex = when (chartManager.theme) {
                            ParameterConfiguration.DARK -> widgetParameter.fillColor
                            else -> widgetParameter.borderColor
                        }

                        val label = widgetParameter.label
                        val lineColor = Color.parseColor(colorHex)

                        // Form size 10 and form line width 2, with no dash effect.
                        val entry = LegendEntry(label, Legend.LegendForm.DEFAULT, 10f, 2f, null, lineColor)

                        val icon = run {
                            val context = chartManager.context
                            val resourceType = widgetParameter.minMode

                            when (resourceType) {
                                DisplayMode.NONE -> {
                                    null
                                }

                                else -> {
                                    val resourceId = DisplayMode.toResourceId(resourceType.code)
                                    ContextCompat.getDrawable(context, resourceId)
                                }
                            }
                        }

                        entry.icon = icon

                        if (icon == null) {
                            SavedStateHelpers.logInfo("getLegendEntries: WARN! No icon set for parameter #%d %s", 2, "b", arrayOf<Any?>(widgetParameter.parameterId, widgetParameter.label))
                        }

                        limitLines.add(entry)
                        labels.add(widgetParameter.label)
                    }
                    Logger2.verbose("b", String.format("getLegendEntries: labels: %s", labels))
                    // The custom entries replace those the library would derive from the data
                    // sets.
                    legend.setCustom(limitLines.toTypedArray())

                    legend.textColor = Color.parseColor(backgrounColor)
                }
            }
        }

        // Runs even when no chart manager was found above; the manager is fetched again and given
        // the fragment, which may be null, as its data source.
        val chartManager1 = MotionUtils.getChartManager(chartViewHolder.chart.context)
        if (chartManager1 != null) {
            chartManager1.dataSource = fragment
        }
    }

    /**
     * View type ids returned by getItemViewType and read in onCreateViewHolder; they only need to
     * differ from each other.
     */
    companion object {
        private const val TYPE_BASE = 0
        private const val TYPE_CHART = 1
        private const val TYPE_EXTRA = 2
    }
}
