/*
 * Turns a patient widget's data rows into a scrollable grid: a column of row labels, a horizontal
 * strip of time headers and a horizontal list of value cells. initViews inflates the layout and
 * wires both horizontal lists to one shared scroll listener. setPatientData converts each data row
 * into a ParameterConfig, adds placeholder rows for queried types that came back without rows, and
 * loads the result into gridData. renderGrid applies the current search key and empty-row setting
 * to gridData. showLabelsAndTimes redraws the labels and time headers from whatever gridData
 * currently holds.
 */
package app.ui.grid

import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter
import adapter.DateAdapter
import adapter.GridAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.savedstate.SavedStateHelpers
import app.chart.DispatchListener
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.IGenericClickListener
import app.dialog.ErrorCallback
import app.backpress.GridItemClickListener
import app.archive.Logger2
import app.velrarel.VelraRel
import app.velrarel.TimestampKey
import app.velrarel.SearchInfo
import app.diary.model.ParameterConfig
import app.diary.model.ParameterizedQuery
import app.diary.model.TimedValue
import app.diary.model.WidgetParameterConfig
import app.diary.model.WidgetPatientData
import app.motion.MotionUtils
import refresh.RefreshDispatcher
import app.collections.ViewUtils

/**
 * The views are lateinit and set only in initViews, so initViews must run before hideLoader,
 * showLabelsAndTimes or anything else that reads them.
 */
class GridWidgetView(val context: Context) {
    /**
     * Stays null when the layout has no headersContainer; showLabelsAndTimes then skips the label
     * rows but still refreshes the time headers.
     */
    private var headerContainer: LinearLayout? = null
    lateinit var rootView: View
    lateinit var mainListView: View
    lateinit var listHeadersTime: RecyclerView
    lateinit var headersTimeAdapter: DateAdapter
    var headersTimeLayoutManager: LinearLayoutManager? = null
    lateinit var valuesRecyclerView: RecyclerView
    lateinit var valuesAdapter: GridAdapter
    lateinit var layoutManager: LinearLayoutManager
    private var headerLayout: View? = null

    val TAG = GridWidgetView::class.java.simpleName
    /**
     * DateAdapter is built on this exact list, so showLabelsAndTimes refills it in place rather
     * than replacing it.
     */
    private val headersTimes: ArrayList<TimestampKey> = ArrayList()
    /**
     * valuesAdapter is given this same instance, so whatever is loaded or filtered here is what
     * the value cells show.
     */
    val gridData = VelraRel()
    var searchParams = GridSearchInfo()
    /**
     * The one listener is added to both the time-header list and the values list, and it is given
     * this view, so a scroll of either list reaches the same handler.
     */
    val scrollListener = ScrollSyncListener(this)

    var itemClickListener: IGenericClickListener = GridItemClickListener(27)

    val clickListener = DispatchListener(6, this)

    fun initViews() {
        Logger2.verbose(TAG, "init")

        val context = context as Context

        val inflater = LayoutInflater.from(context)
        // With a null parent, the root's XML layout params are not applied until the caller
        // attaches rootView somewhere.
        rootView = inflater.inflate(R.layout.fragment_ol_widget_details_v2, null)
        val cardView = rootView.findViewById<CardView>(R.id.widgetCardView)
        cardView.radius = 0f
        cardView.elevation = 0f
        valuesRecyclerView = rootView.findViewById<View>(R.id.gridList) as RecyclerView
        headerContainer = rootView.findViewById(R.id.headersContainer)
        rootView.findViewById<View>(R.id.divider_above_cols).visibility = View.GONE
        listHeadersTime = rootView.findViewById(R.id.listHeadersTime)
        headersTimeAdapter = DateAdapter(headersTimes)
        headersTimeLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        listHeadersTime.layoutManager = headersTimeLayoutManager
        ViewUtils.setupRecyclerView(listHeadersTime)
        listHeadersTime.adapter = headersTimeAdapter
        headersTimeLayoutManager!!.scrollToPosition(0)
        listHeadersTime.scrollToPosition(0)
        listHeadersTime.addOnScrollListener(scrollListener)
        valuesRecyclerView.addOnScrollListener(scrollListener)
        valuesAdapter = GridAdapter()
        valuesAdapter.gridData = gridData
        valuesAdapter.listener = clickListener
        layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        layoutManager.isAutoMeasureEnabled = true
        valuesRecyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(valuesRecyclerView)
        valuesRecyclerView.setHasFixedSize(false)
        valuesRecyclerView.adapter = valuesAdapter
        val animator = valuesRecyclerView.itemAnimator as SimpleItemAnimator
        animator.supportsChangeAnimations = false
        valuesRecyclerView.itemAnimator = null
        mainListView = rootView.findViewById(R.id.widgetGridHolder)
        mainListView.visibility = View.VISIBLE
        headerLayout = rootView.findViewById(R.id.headerPanelItemsHolder)
        Logger2.verbose(TAG, "showDataAsGrid")
        headerLayout?.visibility = View.VISIBLE

        // The manager may be null, so the logged theme may be null.
        val manager = MotionUtils.getChartManager(context)
        SavedStateHelpers.logInfo("onCreate: chart theme set to '%s'", 1, TAG, arrayOf<Any?>(manager?.theme))
    }

    companion object {
        @JvmStatic
        fun hideLoader(widgetView: GridWidgetView) {
            // Only makes the lists visible and hides nothing itself; it reads lateinit views, so
            // initViews must have run.
            Logger2.verbose(widgetView.TAG, "hideLoader")
            widgetView.valuesRecyclerView.visibility = View.VISIBLE
            widgetView.mainListView.visibility = View.VISIBLE
        }
    }

    /**
     * The labels column, one row per grid row (a group's title or a parameter's name and unit) level
     * with its value cells, and the time headers over the value columns.
     */
    fun showLabelsAndTimes() {
        val inflater = LayoutInflater.from(context)
        headerContainer?.let { container ->
            container.removeAllViews()
            for (row in gridData.labels) {
                // Group rows and parameter rows use different layouts. attachToRoot is false, so a
                // row joins the container only through the addView call below.
                val rowView = inflater.inflate(if (row.header) R.layout.grid_group_row else R.layout.grid_param_row, container, false)
                // Inflating with a parent and no attachToRoot flag attaches the cell and returns
                // the parent, the grid_row_label layout, so the lookups below search inside that
                // layout.
                val cell = inflater.inflate(R.layout.grid_label_cell, rowView.findViewById<LinearLayout>(R.id.grid_row_label))
                cell.findViewById<TextView>(R.id.grid_label_text).text = row.label
                // Group rows always show an empty unit. Parameter rows show the row's hint.
                cell.findViewById<TextView>(R.id.grid_label_unit).text = if (row.header) "" else row.hint
                container.addView(rowView)
            }
        }
        // Clear and addAll keep the list object the DateAdapter holds, and notifyDataSetChanged
        // then redraws every header.
        headersTimes.clear()
        headersTimes.addAll(gridData.timestamps)
        headersTimeAdapter.notifyDataSetChanged()
    }

    /**
     * Copies the key and hideEmptyRows from searchParams into a SearchInfo and hands it to
     * gridData.setLabelFilter. A CompletionCallback that wraps the listener travels with it.
     */
    fun renderGrid(listener: ErrorCallback) {
        val mem = String.format("prepareUI: Performance check lab: grid rendering start")
        Logger2.verbose(TAG, mem)
        val callback = CompletionCallback(this, listener, 0)
        Logger2.verbose(TAG, "renderizeGrid")
        searchParams.let {
            val infoRedundant = SearchInfo(it.key, it.hideEmptyRows)
            gridData.setLabelFilter(infoRedundant, RefreshDispatcher(8, this, callback))
        }
    }

    fun setPatientData(widget: WidgetPatientData, listener: ErrorCallback) {
        // patientFilter must be a WidgetParameterConfig; the cast throws otherwise.
        val config = widget.patientFilter as WidgetParameterConfig
        val fastLog = String.format("setPatientDataAsync: hideEmptyRows: %s, searchKey: %s, widget {%s}", config.valid, searchParams, widget)
        Logger2.verbose(TAG, fastLog)
        val paramsList = ArrayList<ParameterConfig>()
        val dataTable = widget.patientDataRows
        if (dataTable.dataSeries.isEmpty()) {
            Logger2.warn(TAG, "setPatientDataAsync: WARN: widget data (rows) empty!")
        }
        // Fewer queried types than rows is only logged, and the conversion goes ahead either way.
        if (dataTable.queriedTypes.size < dataTable.dataSeries.size) {
            SavedStateHelpers.logWarn("setPatientDataAsync: WARN: widget data queried corrupt? rows(%d) queried(%d)", 2, TAG, arrayOf<Any?>(dataTable.dataSeries.size, dataTable.queriedTypes.size))
        } else SavedStateHelpers.logInfo("setPatientDataAsync: data rows(%d) queried(%d)", 2, TAG, arrayOf<Any?>(dataTable.dataSeries.size, dataTable.queriedTypes.size))
        // Holds one id per real row: parameterId when it is non-zero, else the row index. The
        // placeholder loop tests queried types against these ids.
        val queriedParameters = ArrayList<Int>()
        var uiIndex = 0
        for (row in dataTable.dataSeries) {
            val queryId = row.parameterId
            val typeId = row.index

            // for each row ...
            val parameter = config.createParameter(queryId, typeId)
            // With no matching configuration, the group name is empty.
            val groupName = parameter?.title ?: ""
            val gridParam = queryId
            SavedStateHelpers.logInfo("setPatientDataAsync: parameterConfiguration id:%s, queryId: %d, groupName: %s", 3, TAG, arrayOf<Any?>(gridParam, typeId, groupName))

            val label: String
            // A configured label wins. If there is no parameter or its label is empty, row.unit
            // becomes the label. parameter.label and, in the fallback, row.unit must be non-null.
            if (parameter != null && !parameter.label!!.isEmpty()) {
                label = parameter.label!!
            } else {
                label = row.unit!!
            }

            val unit: String
            // The same fallback applies to the unit: use the configured unitLabel, else
            // row.rangeText.
            if (parameter != null && !parameter.unitLabel!!.isEmpty()) {
                unit = parameter.unitLabel!!
            } else {
                unit = row.rangeText!!
            }

            // uiIndex follows the order of dataTable.dataSeries.
            val param = ParameterConfig(uiIndex, row.parameterId, row.typeId, row.index, label, unit, groupName, "", "", "")

            // add all values to the parameter
            for (pt in row.dataPoints) {
                param.addDataPoint(TimedValue(pt.timestamp, 0L, pt.value, pt.isAlarm, pt.isCritical, pt.unit), true)
            }
            // uiIndex goes up once per row, so the first row gets 0 and the third gets 2.
            uiIndex++; queriedParameters.add(if (gridParam != 0) gridParam else typeId); paramsList.add(param)
        }
        // Placeholders are added only when empty rows are shown and at least one real row has data
        // points. Otherwise only rows with data reach the grid.
        if (!searchParams.hideEmptyRows && paramsList.any { !it.dataPoints.isEmpty() }) {
            // Placeholder values borrow the timestamp of the first point of the first row that has
            // data points.
            val dp = paramsList.first { !it.dataPoints.isEmpty() }.dataPoints[0]
            // placeholder value for parameters that were queried but have no rows
            val nullTimedValue = TimedValue(dp.timestamp)
            for (queried in dataTable.queriedTypes) {
                // The id used is parameterID when non-zero, else queryId. A queried type whose id
                // a real row already recorded gets no placeholder.
                val gridParam = if (queried.parameterID != 0) queried.parameterID else queried.queryId
                if (queriedParameters.contains(gridParam)) continue
                val parameter = config.createParameter(queried.parameterID ?: 0, queried.queryId ?: 0)
                val groupName = parameter?.title ?: ""
                // parameterName and unitName must be non-null. Blank names fall back to the
                // configured label or unit, or to an empty string when there is no configuration.
                val parameterName = queried.parameterName!!
                val label: String
                label = if (parameterName.isBlank())
                    if (parameter != null) parameter.label ?: "" else ""
                else parameterName

                val unitName = queried.unitName!!
                val unit: String
                unit = if (unitName.isBlank())
                    if (parameter != null) parameter.unitLabel ?: "" else ""
                else unitName
                // The index continues after the real rows. With three real rows, the first
                // placeholder gets index 3.
                val param = ParameterConfig(paramsList.size, queried.parameterID ?: 0, queried.unitID ?: 0, queried.queryId ?: 0, label, unit, groupName, "", "", "")
                // The single point is there so the row has one cell. Its timestamp is the one
                // taken from the first row that has data.
                param.addDataPoint(nullTimedValue, true)
                paramsList.add(param)
            }
        }
        // offset is 1, and every entry of config.parameters goes in through toDto. Each entry must
        // be an OLWidgetParameter, or the cast throws.
        val query = ParameterizedQuery()
        query.offset = 1
        for (queried in config.parameters) {
            val parameter = (queried as OLWidgetParameter).toDto()
            query.parameters.add(parameter)
        }

        // finally init reloadable data
        gridData.param = query
        gridData.setPatientLabData(paramsList, CompletionCallback(this, listener, 1))
    }
}
