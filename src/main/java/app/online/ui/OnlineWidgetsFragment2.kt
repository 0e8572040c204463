/*
 * Shows a patient's data for one page as a grid and reloads it over a chosen time window. Each
 * reload runs as a chain of calls. onCreateView binds the views, sets the window and asks the
 * activity for the page's widgets. onPatientDataLoaded keeps the widgets that are not excluded.
 * updateCurrentPageParameters gathers their parameter and query ids, and fetchPatientData sends up
 * to three row requests to the shared patientDataAsRowsRep repository. onGetPatientParamsAsRow
 * copies the returned rows into each grid widget and rebuilds the GridWidgetView from the first
 * one. showLoader and hideLoader switch between the spinner and the content at each step.
 */
package app.online.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ParameterDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDataRowRequestDTO
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import app.archive.Logger2
import app.collections.ViewUtils
import app.ui.util2.DateUtils2
import app.util3.AppUtils
import app.motion.MotionUtils
import app.util.StringUtils
import formatting.MessageFormatter
import app.ui.util.ToastUtils
import app.chart.DispatchListener
import app.ui.grid.GridSearchInfo
import app.ui.grid.GridWidgetView
import app.vitals.datasets.CallbackDispatcher
import app.diary.dataset.DatasetCollection
import app.vitals.datasets.CallbackRouter
import actions.ActionCallback
import core.DomainItemContainer
import app.diary.model.DomainItem
import identity.ui.ItemSelectListener
import app.diary.model.WidgetType
import app.diary.model.WidgetParameterConfig
import app.diary.model.ChartWidgetConfig
import app.diary.model.WidgetPatientData
import app.diary.model.TimedValue
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ValidationHistoryDataItemDTO
import app.diary.model.PatientRecord
import app.diary.model.SourceType
import app.diary.model.ParameterConfiguration
import model.QueryType
import app.online.dialog.TextGridValueDialog
import app.share.ShareDialog
import app.error.ErrorInfo
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

/**
 * Holds the page state across callbacks: the widget list, the id sets collected from it, the time
 * window and the hide-empty-rows filter. These fields live on the fragment instance, so they are
 * still there when the view is recreated.
 */
class OnlineWidgetsFragment2 : PatientDataFragment() {

    var chartHolder: ShareDialog? = null

    var chartBitmap: Bitmap? = null

    lateinit var buttonNext: View
    lateinit var buttonPrev: View
    lateinit var buttonRefresh: View
    lateinit var buttonShare: View

    lateinit var mainListView: View
    lateinit var viewGridContainer: View
    lateinit var txtWidgetName: TextView
    lateinit var timerangeInfoView1: TextView
    lateinit var timerangeInfoView2: TextView
    lateinit var hideEmptyRowsSwitch: SwitchCompat

    lateinit var viewRetryButton: DGMRetryButtonLayout
    var gridView: GridWidgetView? = null

    /**
     * Not read or written by the shown methods; onServiceBound() below only logs.
     */
    var onServiceBound = false

    /**
     * Set from elsewhere while a value dialog is open. onUnformattedValue and onValidationHistory
     * do nothing while it is null, and onDestroy dismisses it.
     */
    var validationDialog: TextGridValueDialog? = null
    /**
     * The patient whose data is requested. fetchPatientData reads patientId through !!, so it must
     * be set before any fetch runs.
     */
    var patientHolder: DomainItemContainer? = null

    /**
     * True once the search box has been opened from the menu. fetchPatientData resets it to false
     * when it hides the box, so the menu action can open it again.
     */
    var searchVisible = false
    val logTag: String = OnlineWidgetsFragment2::class.java.simpleName
    /**
     * Widgets of the current page after excluded ones are dropped. Reloads and rendering take the
     * first entry (or the first grid entry) as the widget shown.
     */
    val widgets: ArrayList<WidgetPatientData> = ArrayList()
    /**
     * Window length in hours, taken from the first entry of R.array.intervals_ints in onCreateView
     * and used as a negative HOUR_OF_DAY step back from endDate.
     */
    var timeInterval = 0
    /**
     * Only logged by fetchPatientData in the shown code.
     */
    var indexPage = 0
    /**
     * Search and filter settings handed to every new GridWidgetView. hideEmptyRows also picks the
     * filter label text.
     */
    val filterState =
        GridSearchInfo()

    /**
     * Parameter DTOs with a positive parameterID, collected from every widget. These feed the raw
     * and validated requests.
     */
    val selectedParameters: HashSet<ParameterDTO> =
        HashSet()
    /**
     * Parameter DTOs with a positive queryID. A DTO with both ids positive lands in this set and
     * the one above.
     */
    val selectedQueryIds: HashSet<ParameterDTO> =
        HashSet()

    /**
     * The window runs from startDate to endDate. onCreateView sets startDate to endDate minus
     * timeInterval hours, using a UTC calendar.
     */
    var startDate = Date()
    var endDate = Date()
    val calendar: Calendar = Calendar.getInstance()

    /**
     * Attached to each GridWidgetView created in onGetPatientParamsAsRow.
     */
    val onItemClickListener =
        DispatchListener(14, this)


    /**
     * Re-renders the current GridWidgetView with widgets[0] without creating a new view, unlike
     * onGetPatientParamsAsRow, which builds a fresh one. The old root view is removed first so the
     * container never holds two grids.
     */
    fun renderGrid() {
        Logger2.verbose(logTag, "renderizeGrid")
        showLoader()
        viewPageInfo.visibility = View.VISIBLE
        val gridViewContainer = view!!.findViewById<ViewGroup>(R.id.gridViewContainer)
        gridView?.let { gridViewContainer.removeView(it.rootView) }
        androidx.savedstate.SavedStateHelpers.logInfo(
            "renderizeGrid: childs %d",
            1,
            logTag,
            arrayOf<Any?>(gridViewContainer.childCount)
        )
        val widget: WidgetPatientData = widgets[0]
        gridView?.setPatientData(widget, CallbackRouter(7, this))

        gridView?.initViews()
        gridViewContainer.addView(gridView?.rootView)
    }

    /**
     * Handles a batch of patient rows. On error it shows an alert or the retry state. It waits
     * until the repository reports ready, then refills each grid widget from the rows and rebuilds
     * the grid view from the first grid widget.
     */
    override fun onGetPatientParamsAsRow(error: ErrorInfo?, data: DatasetCollection?) {
        super.onGetPatientParamsAsRow(error, data)
        // -1 in the log marks a null data object, which is different from an empty list.
        val patientDataRowsSize = data?.dataSeries?.size ?: -1
        val patientDataQueriedSize = data?.queriedTypes?.size ?: -1
        val message = String.format(
            "onGetPatientParamsAsRow: error=%s, patientDataRows: %d, patientDataQueried: %d, widgets: %d",
            error,
            patientDataRowsSize,
            patientDataQueriedSize,
            widgets.size
        )
        Logger2.verbose(logTag, message)

        if (error != null) {
            Logger2.warn(logTag, String.format("onGetPatientParamsAsRow: WARN: %s", error.formatMessage()))
            hideLoader()
            when (error.code) {
                // Authorization failures go to an activity alert instead of the retry state,
                // because retrying would get the same refusal.
                HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                    olActivity?.let {
                        it.showAlert(error.formatMessage())
                    }
                }
                else -> {
                    viewRetryButton.setErrorMsg(error.formatMessage())
                    viewEmptyState.visibility = View.VISIBLE
                    // The text is blanked here because the message is already shown on the retry
                    // button.
                    emptyStateText.text = ""
                }
            }
            return
        }

        // Only the last expected response should render. Until the repository is ready, the method
        // returns and the loader stays on screen.
        if (!olActivity!!.olModule!!.patientDataAsRowsRep.isReady) {
            Logger2.verbose(logTag, "onGetPatientParamsAsRow: not ready")
            return
        }

        // Treats null data and an empty dataSeries the same way. The grid is hidden, the no-data
        // image is hidden and only the text message shows. Search is removed from the menu because
        // there is nothing to filter.
        if (data == null || data.dataSeries.size <= 0) {
            Logger2.warn(logTag, "onGetPatientParamsAsRow: WARN: no data returned")
            hideLoader()
            viewGridContainer.visibility = View.GONE
            viewEmptyState.visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.empty_img_nodata).visibility = View.GONE
            emptyStateText.visibility = View.VISIBLE
            emptyStateText.text = getString(R.string.message_no_data_available)
            optionsMenu?.findItem(R.id.actionbar_search_box)?.isVisible = false
            return
        }
        hideLoader()
        viewEmptyState.visibility = View.GONE

        // Compares whole-hour zone offsets at the two ends of the window. A difference means a
        // daylight-saving or zone change falls inside it, so the change banner is shown.
        val startOffset = MotionUtils.getTimeZoneOffsetHours(startDate.time)
        val endOffset = MotionUtils.getTimeZoneOffsetHours(endDate.time)
        val is_changed = startOffset != endOffset

        var diff = 0
        if (is_changed) {
            timezoneChangeViewContainer.visibility = View.VISIBLE
            // diff is the signed hour change from start to end. For example, offsets of 1 and 2
            // give 1, and offsets of 2 and 1 give -1.
            diff = if (startOffset > endOffset) {
                endOffset - startOffset
            } else {
                endOffset - startOffset
            }
            // A positive diff (the offset grew) shows the first alert image. Zero or negative
            // shows the second. For example, offsets 2 then 1 give -1 and the second image.
            if (diff > 0) {
                timezoneChangeImageAlert1.visibility = View.VISIBLE
                timezoneChangeImageAlert2.visibility = View.GONE
            } else {
                timezoneChangeImageAlert1.visibility = View.GONE
                timezoneChangeImageAlert2.visibility = View.VISIBLE
            }
        }
        Logger2.verbose(
            logTag, String.format(
                "handleDatezoneChangeAlertView offset1=%d, offset2=%d, diff=%d, is_changed=%s",
                startOffset, endOffset, diff, is_changed
            )
        )

        // Only GRID and GRID_CUSTOM_QUERY widgets take rows. Every other type is skipped here and
        // again when the widget to show is picked.
        for (widget in widgets) {
            if (!(widget.widgetType == WidgetType.GRID || widget.widgetType == WidgetType.GRID_CUSTOM_QUERY)) {
                continue
            }
            val labelsAdded = ArrayList<Int>()
            // The widget's old rows and queried types are cleared first, so repeated responses
            // replace data instead of adding to it.
            val existingRows = widget.patientDataRows
            existingRows.dataSeries.clear()
            existingRows.queriedTypes.clear()
            val rows = data.dataSeries
            if (rows != null) {
                for (row in rows) {
                    val hasData = row.dataPoints.size > 0
                    val queryID = row.index
                    val paramID = row.parameterId
                    // Rows without data points are only logged. So are rows whose parameter id and
                    // query id do not match the widget's filter through createParameter.
                    if (hasData) {
                        val parameter = widget.patientFilter.createParameter(paramID, queryID)
                        if (parameter != null) {
                            widget.addDataRow(row)
                            // labelsAdded records distinct ids for the summary log. Custom-query
                            // widgets track the query id and plain grids track the parameter id.
                            if (widget.widgetType == WidgetType.GRID_CUSTOM_QUERY) {
                                if (!labelsAdded.contains(queryID)) labelsAdded.add(queryID)
                            }
                            if (widget.widgetType == WidgetType.GRID) {
                                if (!labelsAdded.contains(paramID)) labelsAdded.add(paramID)
                            }
                            androidx.savedstate.SavedStateHelpers.logInfo(
                                "onGetPatientParamsAsRow: DEBUG: label=%s, parameterName=%s, unitLabel=%s, unitName=%s",
                                4,
                                logTag,
                                arrayOf<Any?>(
                                    parameter.label,
                                    row.unit,
                                    parameter.unitLabel,
                                    row.rangeText
                                )
                            )
                            // Fills blank names from the row. An empty label takes row.unit and an
                            // empty unitLabel takes row.rangeText, and existing names are kept.
                            if (parameter.label.isEmpty()) {
                                parameter.label = row.unit
                            }
                            if (parameter.unitLabel.isEmpty()) {
                                parameter.unitLabel = row.rangeText
                            }
                        } else {
                            androidx.savedstate.SavedStateHelpers.logDebug(
                                "onGetPatientParamsAsRow: DEBUG: widget #%s configuration not found for parameter id: %s, queryId: %d",
                                3,
                                logTag,
                                arrayOf<Any?>(widget.widgetId, paramID, queryID)
                            )
                        }
                    } else {
                        androidx.savedstate.SavedStateHelpers.logDebug(
                            "onGetPatientParamsAsRow: DEBUG: no datapoints for parameter id: %s, queryId: %d",
                            2,
                            logTag,
                            arrayOf<Any?>(paramID, queryID)
                        )
                    }
                }
            }
            // Every queried type is added to every grid widget, whether or not that widget matched
            // any row.
            val queried = data.queriedTypes
            if (queried != null) {
                for (queriedType in queried) {
                    widget.addQueriedType(queriedType)
                }
            }

            if (labelsAdded.isEmpty()) {
                androidx.savedstate.SavedStateHelpers.logWarn(
                    "onGetPatientParamsAsRow: WARN: widget id '%s' got no datapoints! Expected parameters id: %s, query id: %s",
                    3,
                    logTag,
                    arrayOf<Any?>(
                        widget.widgetId,
                        widget.patientFilter.parameters,
                        widget.patientFilter.dataSources
                    )
                )
            } else {
                androidx.savedstate.SavedStateHelpers.logDebug(
                    "onGetPatientParamsAsRow: DEBUG: widget id '%s' has datapoints for parameter/query ids: %s",
                    2,
                    logTag,
                    arrayOf<Any?>(widget.widgetId, labelsAdded)
                )
            }
        }

        val gridWidgets: MutableList<WidgetPatientData> = ArrayList()
        for (widget in widgets) {
            if (!(widget.widgetType == WidgetType.GRID || widget.widgetType == WidgetType.GRID_CUSTOM_QUERY)) {
                continue
            }
            gridWidgets.add(widget)
        }
        // The grid shows only the first grid widget in page order. The others are filled above but
        // are not displayed by this method.
        val gridWidget: WidgetPatientData = gridWidgets[0]
        if (gridWidget.patientDataRows.dataSeries.size <= 0) {
            androidx.savedstate.SavedStateHelpers.logWarn(
                "onGetPatientParamsAsRow: WARN: could not add data rows to widget: %s",
                1,
                logTag,
                arrayOf<Any?>(gridWidget)
            )
        }
        txtWidgetName.text = String.format("%s", gridWidget.hint)
        val gridViewContainer = view!!.findViewById<ViewGroup>(R.id.gridViewContainer)
        // Builds the filter banner text from the search key. When hideEmptyRows is on, the
        // hide-empty-rows label is added in parentheses; otherwise an empty string takes that
        // slot.
        filterActiveInfoText.text =
            if (filterState.hideEmptyRows) {
                String.format(
                    getString(R.string.filter_empty_rows_active),
                    filterState.key,
                    "(" + getString(R.string.filter_hide_empty_rows) + ")"
                )
            } else {
                String.format(getString(R.string.filter_empty_rows_active), filterState.key, "")
            }
        // A new GridWidgetView replaces the old one on each response. The old root is removed
        // first, and the new one gets the current filterState and click listener before initViews.
        gridView?.let { gridViewContainer.removeView(it.rootView) }
        gridView =
            GridWidgetView(gridViewContainer.context).apply { searchParams = filterState }.also {
                it.itemClickListener = onItemClickListener
            }
        gridView?.setPatientData(gridWidget, CallbackRouter(7, this))

        gridView?.initViews()
        gridViewContainer.addView(gridView?.rootView)

        emptyStateText.visibility = View.GONE
    }

    /**
     * Answers the value dialog's request. It uses the returned text only when there is no error
     * and the text is not empty; otherwise it keeps the item's current value. The result is shown
     * bold after the label as HTML, e.g. "[label] <b>12.5</b>".
     */
    override fun onUnformattedValue(error: ErrorInfo?, data: String?) {
        super.onUnformattedValue(error, data)
        if (validationDialog == null) {
            return
        }
        val item: TimedValue = validationDialog!!.item.timedValue
        var result = item.value
        if (error == null && data != null && data.isNotEmpty()) {
            result = data
        }
        val msg = String.format(
            "onUnformattedValue: %s (previous: %s)",
            result,
            item.value
        )
        Logger2.verbose(validationDialog!!.logTag, msg)
        val header = validationDialog!!.findViewById<TextView>(R.id.validation_hint_header)
        val txtHeader =
            String.format("[%s] <b>%s</b>", validationDialog!!.item.label.label, result)
        ToastUtils.setHtmlText(header, txtHeader)
    }


    /**
     * Sends up to three row requests for the current window: validated, raw and custom-query.
     * Before sending, it counts how many answers the repository should expect. It returns early
     * with no widgets or no activity, and after clearing the repository when no grid widget
     * exists.
     */
    fun fetchPatientData() {
        val message = String.format(
            "fetchPatientData: paramsIds=%d, queryIds=%d",
            selectedParameters.size,
            selectedQueryIds.size
        )
        Logger2.verbose(logTag, message)
        if (widgets.isEmpty()) {
            Logger2.warn(logTag, "fetchPatientData: WARN: no widgets in this page")
            return
        }

        // Counts widgets per type; the count is used only for the log and the grid-type check
        // below.
        val mapWidgetType: MutableMap<WidgetType?, Int> = HashMap()
        for (widget in widgets) {
            if (mapWidgetType.containsKey(widget.widgetType)) {
                mapWidgetType[widget.widgetType] =
                    mapWidgetType[widget.widgetType]!! + 1
            } else {
                mapWidgetType[widget.widgetType] = 1
            }
        }
        androidx.savedstate.SavedStateHelpers.logInfo("fetchPatientData: mapWidgetType=%s", 1, logTag, arrayOf<Any?>(mapWidgetType))
        if (olActivity == null) {
            Logger2.warn(logTag, "fetchPatientData: WARN: no activity")
            return
        }
        // Resets the view for a new load: the banner is hidden, the search box is closed and the
        // loader is shown. The chart label is set to the no-data text.
        timezoneChangeViewContainer.visibility = View.GONE
        showLoader()
        val searchBoxContainer = view!!.findViewById<View>(R.id.actionbar_search_box_container)
        searchVisible = false
        searchBoxContainer.visibility = View.GONE
        MotionUtils.getChartManager(context)
            ?.label = String.format(context!!.getString(R.string.chart_no_data))
        // Clears previous results before any expected counts are added. Responses still arriving
        // from an older fetch then meet a fresh counter.
        olActivity!!.olModule!!.patientDataAsRowsRep.clear(0)

        if (!mapWidgetType.containsKey(WidgetType.GRID) && !mapWidgetType.containsKey(WidgetType.GRID_CUSTOM_QUERY)) {
            return
        }

        val dataRaw =
            AppUtils.getParametersByType(widgets, selectedParameters, false)
        val dataValidated =
            AppUtils.getParametersByType(widgets, selectedParameters, true)

        // Query DTOs are chosen only from the first widget's filter. They are used only when that
        // filter's source is QUERY, taking each selected DTO whose queryID appears in its
        // dataSources. AppUtils.containsObjectKey keeps duplicates out.
        val pf = widgets[0].patientFilter
        val dataQuery: ArrayList<ParameterDTO> = ArrayList()
        if (selectedQueryIds.isEmpty()) {
            Logger2.warn("h", "getParametersBySourceTypeQuery: WARN: no pageQueryIDs data!")
        } else if (pf.dataSource == SourceType.QUERY) {
            for (queryId in pf.dataSources) {
                val intValue = (queryId as Number).toInt()
                for (dto in selectedQueryIds) {
                    if (dto.queryID == intValue) {
                        if (!AppUtils.containsObjectKey(dataQuery, dto)) {
                            dataQuery.add(dto)
                            continue
                        }
                        androidx.savedstate.SavedStateHelpers.logDebug(
                            "getParametersBySourceTypeQuery: DEBUG: already in list: %s",
                            1,
                            "h",
                            arrayOf<Any?>(dto)
                        )
                    }
                }
            }
        }
        // Adds one to expected for each non-empty list of the three. This is the number of
        // requests the loop below can send, so the repository can tell when all have answered.
        if (dataRaw.size > 0) {
            val rep = olActivity!!.olModule!!.patientDataAsRowsRep
            rep.expected = rep.expected + 1
        }
        if (dataValidated.size > 0) {
            val rep = olActivity!!.olModule!!.patientDataAsRowsRep
            rep.expected = rep.expected + 1
        }
        if (dataQuery.size > 0) {
            val rep = olActivity!!.olModule!!.patientDataAsRowsRep
            rep.expected = rep.expected + 1
        }
        val patientId = (patientHolder?.patientId)!!.toInt()
        // one request per data source: validated, raw, query
        for (i in 0..2) {
            val dto = PatientDataRowRequestDTO()
            androidx.savedstate.SavedStateHelpers.logInfo(
                "fetchPatientData: patient=%d@%s, widgets=%d, dataRaw=%d, dataValidated=%d, timeInterval=%d, indexPage=%d, fromDate=%s, toDate=%s",
                9,
                logTag,
                arrayOf<Any?>(
                    patientId,
                    patientHolder?.bedId,
                    widgets.size,
                    dataRaw.size,
                    dataValidated.size,
                    timeInterval,
                    indexPage,
                    startDate,
                    endDate
                )
            )
            dto.patientID = patientId
            StringUtils.configure("release", "debug", false)
            dto.setDateInterval(startDate, endDate)
            val params: ArrayList<ParameterDTO>
            if (i == 1) {
                dto.dataSource = 0
                params = dataRaw
            } else if (i == 0) {
                dto.dataSource = 1
                params = dataValidated
            } else if (i == 2) {
                dto.dataSource = 2
                params = dataQuery
            } else {
                Logger2.warn(logTag, "fetchPatientData: WARN: invalid data source")
                params = ArrayList<ParameterDTO>()
                dto.dataSource = -1
            }
            // Sizes the parameter array to the list before toArray copies the DTOs into it.
            if (dto.parameters == null) {
                dto.parameters = Array(params.size) { ParameterDTO() }
            }
            params.toArray(dto.parameters)
            // A request without parameters is not sent and is only logged with its index and
            // source code.
            if (dto.hasParameters()) {
                olActivity?.requestPatientDataAsRow(dto)
            } else {
                val bedId = patientHolder?.bedId
                androidx.savedstate.SavedStateHelpers.logWarn(
                    "fetchPatientData: WARN: no parameters for patient=%d@%s, i=%d (dataSource: %s)",
                    4,
                    logTag,
                    arrayOf<Any?>(
                        patientId,
                        bedId,
                        i,
                        dto.dataSource.toString()
                    )
                )
            }
        }
    }

    /**
     * After a domain refresh, it asks the Domain module whether the shown patient's item has been
     * invalidated. If so, it asks for confirmation using the logout-loading text. It does nothing
     * without an activity or a patient.
     */
    override fun onDomainRefresh() {
        Logger2.verbose(logTag, "onDomainRefresh")
        if (olActivity == null || patientHolder == null) {
            return
        }
        val domainModule =
            olActivity!!.olModule!!.serviceHolder!!.getModule("Domain") as DomainModule
        val isDomainItemInvalidated = domainModule.isDomainItemInvalidated(patientHolder!!.item)

        androidx.savedstate.SavedStateHelpers.logInfo(
            "onDomainRefresh: isDomainItemInvalidated=%s",
            1,
            logTag,
            arrayOf<Any?>(isDomainItemInvalidated)
        )
        if (isDomainItemInvalidated) {
            olActivity!!.connectionHelper.showConfirmDialog(
                getString(R.string.loading_action_logout),
                ActionCallback(9, this)
            )
        }
    }

    /**
     * Shows the content, footer and page info. The share button appears only when the module's
     * shareMode is non-zero, and the search menu item is shown again.
     */
    fun hideLoader() {
        Logger2.verbose(logTag, "hideLoader")
        loaderView.visibility = View.GONE
        mainListView.visibility = View.VISIBLE
        viewEmptyState.visibility = View.GONE
        footerViewContainer.visibility = View.VISIBLE
        viewPageInfo.visibility = View.VISIBLE
        buttonShare.visibility = if (olActivity!!.olModule!!.shareMode != 0) View.VISIBLE else View.GONE
        optionsMenu?.findItem(R.id.actionbar_search_box)?.isVisible = true
    }

    /**
     * Hides the content, footer and share button behind the loader and removes the search item, so
     * it cannot be used on a grid that is being replaced.
     */
    fun showLoader() {
        Logger2.verbose(logTag, "showLoader")
        loaderView.visibility = View.VISIBLE
        mainListView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
        footerViewContainer.visibility = View.GONE
        buttonShare.visibility = View.GONE
        optionsMenu?.findItem(R.id.actionbar_search_box)?.isVisible = false
    }

    /**
     * Receives the page's widget list. Errors are handled the same way as for row data. Excluded
     * widgets are dropped. A non-empty remainder starts the parameter collection and the fetch,
     * and an empty one shows the empty state. Finally it applies the hide-empty-rows default from
     * the first widget.
     */
    override fun onPatientDataLoaded(error: ErrorInfo?, dataArg: ArrayList<*>?) {
        // The base callback passes a raw list. Every element is expected to be a
        // WidgetPatientData.
        @Suppress("UNCHECKED_CAST")
        val data = dataArg as ArrayList<WidgetPatientData>
        val message = String.format("onGetPageWidgets: error=%s, widgets=%d", error, data.size)
        Logger2.verbose(logTag, message)
        if (error != null) {
            hideLoader()
            when (error.code) {
                HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                    olActivity?.let {
                        it.showAlert(error.formatMessage())
                    }
                }
                else -> {
                    viewRetryButton.setErrorMsg(error.formatMessage())
                    viewEmptyState.visibility = View.VISIBLE
                    emptyStateText.text = ""
                }
            }
            return
        }

        // With no widgets at all, the loader is hidden at once because no fetch will follow.
        if (data.size == 0) {
            hideLoader()
        }
        androidx.savedstate.SavedStateHelpers.logInfo("updateWidgetsList: %s", 1, logTag, arrayOf<Any?>(data))
        widgets.clear()
        for (widget in data) {
            if (AppUtils.isWidgetExcluded(widget)) {
                continue
            }
            widgets.add(widget)
        }

        if (data.size > widgets.size) {
            Logger2.debug(logTag, "updateWidgetsList: DEBUG: some items have been filtered")
        }
        androidx.savedstate.SavedStateHelpers.logInfoLocalized(
            arrayOf<Any?>(widgets.size, widgets),
            2,
            Locale.getDefault(),
            "updateWidgetsList: widgets=%d, %s",
            logTag
        )

        // set current page parameters in local lists
        if (widgets.size > 0) {
            viewEmptyState.visibility = View.INVISIBLE
            updateCurrentPageParameters()
        } else {
            hideLoader()
            viewEmptyState.visibility = View.VISIBLE
        }

        // Reads the default from the first widget's WidgetParameterConfig.valid. With an empty
        // list, widgets[0] throws, and the catch leaves the previous default in place.
        try {
            val first = widgets[0]
            if (first.patientFilter is WidgetParameterConfig) {
                val cfg = first.patientFilter as WidgetParameterConfig
                filterState.defaultHideEmptyRows = cfg.valid
            }
        } catch (e: Exception) {
            androidx.savedstate.SavedStateHelpers.logInfo(
                "Cannot set hideEmptyRows for OLWidgetConfigurationTEXTGRID",
                0,
                logTag,
                arrayOf<Any?>()
            )
        }
        // The switch and the live filter both take the default, so a new page load drops any
        // earlier manual toggle.
        hideEmptyRowsSwitch.isChecked = filterState.defaultHideEmptyRows
        filterState.hideEmptyRows = filterState.defaultHideEmptyRows
    }

    /**
     * Rebuilds selectedParameters and selectedQueryIds from every widget's chart or parameter
     * configuration, then starts fetchPatientData. With no widgets it shows the page-empty
     * message; it still calls the fetch, which then returns early.
     */
    private fun updateCurrentPageParameters() {
        Logger2.verbose(
            logTag, String.format(
                "updateCurrentPageParameters: (before) widgets: %d, parameters: %d, queryIds: %d",
                widgets.size,
                selectedParameters.size,
                selectedQueryIds.size
            )
        )
        if (widgets.isEmpty()) {
            val emptyStateTextString = activity!!.getString(R.string.page_empty_message)
            mainListView.visibility = View.GONE
            viewEmptyState.visibility = View.VISIBLE
            if (emptyStateTextString != null && emptyStateTextString.isNotEmpty()) {
                emptyStateText.text = emptyStateTextString
            }
            view!!.findViewById<TextView>(R.id.empty_img_nodata).visibility = View.VISIBLE
            viewPageInfo.visibility = View.VISIBLE
            footerViewContainer.visibility = View.GONE
        } else {
            selectedParameters.clear()
            selectedQueryIds.clear()
            for (widget in widgets) {
                var params: List<OLWidgetParameter> = ArrayList()
                if (widget.patientFilter is ChartWidgetConfig) {
                    val widgetConfig = widget.patientFilter as ChartWidgetConfig
                    params = widgetConfig.parameters as List<OLWidgetParameter>
                } else if (widget.patientFilter is WidgetParameterConfig) {
                    val widgetConfig = widget.patientFilter as WidgetParameterConfig
                    params = widgetConfig.parameters as List<OLWidgetParameter>
                }
                if (params.isEmpty()) {
                    continue
                }
                // A DTO goes into the parameter set when parameterID > 0 and into the query set
                // when queryID > 0. Ids of 0 or less are left out of both.
                for (param in params) {
                    val paramDTO = param.toDto()
                    Logger2.verbose(
                        logTag, String.format(
                            "updateCurrentPageParameters: widget '%s', paramDTO: %s",
                            widget.widgetId,
                            paramDTO
                        )
                    )
                    if (paramDTO.parameterID > 0 && !selectedParameters.contains(paramDTO)) {
                        selectedParameters.add(paramDTO)
                    }
                    if (paramDTO.queryID > 0 && !selectedQueryIds.contains(paramDTO)) {
                        selectedQueryIds.add(paramDTO)
                    }
                }
            }
        }
        Logger2.verbose(
            logTag, String.format(
                "updateCurrentPageParameters: (after) widgets: %d, parameters: %d, queryIds: %d",
                widgets.size,
                selectedParameters.size,
                selectedQueryIds.size
            )
        )
        fetchPatientData()
    }

    override fun onServiceBound() {
        Logger2.verbose(logTag, "onServiceBound")
    }

    /**
     * Closes an open value dialog so it does not outlive the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger2.debug(logTag, "onDestroy")
        if (validationDialog != null) {
            validationDialog!!.dismiss()
        }
    }

    override fun onTick() {}
    override fun onProgress2(progress: Int) {}
    /**
     * The search item starts hidden; hideLoader shows it once content is on screen.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.findItem(R.id.actionbar_search_box)?.isVisible = false
    }

    /**
     * The search action only opens and focuses the box the first time. Later taps do nothing until
     * fetchPatientData resets searchVisible. The base handler still runs for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.actionbar_search_box) {
            Logger2.debug(logTag, "onOptionsItemSelected::openSearch")
            Logger2.verbose(
                logTag, String.format(
                    "handleSearchBox: isVisible=%s",
                    searchVisible
                )
            )
            val searchBoxContainer =
                view!!.findViewById<View>(R.id.actionbar_search_box_container)
            if (!searchVisible) {
                searchVisible = true
                ToastUtils.focusView(searchBoxContainer)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the page view and starts the first load. It binds the views, wires the buttons,
     * restores the filter default, shows the patient header and sets the window. If the activity's
     * service is active, it shows the loader and asks for the page's widgets. currentPage and
     * olActivity must already be set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        Logger2.debug(logTag, "onCreateView")

        val root = inflater.inflate(R.layout.widget_fragment_grid, container, false)
        viewPageInfo = root.findViewById(R.id.viewPageInfo)
        val pageTitle = root.findViewById<TextView>(R.id.pageTitle)
        val pageTitleIcon = root.findViewById<ImageView>(R.id.pageTitleIcon)
        // The page icon is shown only for recognized pages.
        pageTitle.text = currentPage.label
        if (currentPage.isRecognized()) {
            pageTitleIcon.setImageDrawable(currentPage.getIcon(pageTitleIcon.context))
            pageTitleIcon.visibility = View.VISIBLE
        } else {
            pageTitleIcon.visibility = View.GONE
        }
        viewEmptyState = root.findViewById(R.id.emptyStateLayout)
        emptyStateText = root.findViewById(R.id.emptyStateText)
        loaderView = root.findViewById(R.id.viewLoading)
        footerViewContainer = root.findViewById(R.id.footerViewContainer)
        timezoneChangeViewContainer = root.findViewById(R.id.timezoneChangeViewContainer)
        timezoneChangeImageAlert1 = root.findViewById(R.id.timezoneChangeImageAlert1)
        timezoneChangeImageAlert2 = root.findViewById(R.id.timezoneChangeImageAlert2)

        filterActiveContainer = root.findViewById(R.id.filterActiveContainer)
        filterActiveInfoText = root.findViewById(R.id.filterActiveInfoText)
        mainListView = root.findViewById(R.id.olWidgetGridLayout)
        txtWidgetName = root.findViewById(R.id.txtWidgetName)
        timerangeInfoView1 = root.findViewById(R.id.timerangeInfoView1)
        timerangeInfoView2 = root.findViewById(R.id.timerangeInfoView2)
        buttonNext = root.findViewById(R.id.buttonNext)
        buttonPrev = root.findViewById(R.id.buttonPrev)
        buttonRefresh = root.findViewById(R.id.buttonRefresh)
        buttonShare = root.findViewById(R.id.buttonShare)
        // Next, Prev, Refresh, the hide-empty-rows switch and Share each get an
        // IntervalClickListener with a different integer argument.
        buttonNext.setOnClickListener(IntervalClickListener(this, 0))
        buttonPrev.setOnClickListener(IntervalClickListener(this, 1))
        buttonRefresh.setOnClickListener(IntervalClickListener(this, 2))
        hideEmptyRowsSwitch = root.findViewById(R.id.hideEmptyRowsSwitch)
        hideEmptyRowsSwitch.setOnClickListener(IntervalClickListener(this, 3))

        val footerItemSampleButton = root.findViewById<View>(R.id.footerItemSampleButton)
        footerItemSampleButton?.setOnClickListener(SearchClickListener(this, root, 0))
        val footerItemNextButton = root.findViewById<View>(R.id.footerItemNextButton)
        footerItemNextButton?.setOnClickListener(SearchClickListener(this, root, 1))
        // Restores the hide-empty-rows default when this instance already holds widgets from an
        // earlier load.
        if (widgets.isNotEmpty()) {
            try {
                val first = widgets[0]
                if (first.patientFilter is WidgetParameterConfig) {
                    val cfg = first.patientFilter as WidgetParameterConfig
                    filterState.defaultHideEmptyRows = cfg.valid
                }
            } catch (e: Exception) {
                androidx.savedstate.SavedStateHelpers.logInfo(
                    "Cannot set hideEmptyRows for OLWidgetConfigurationTEXTGRID",
                    0,
                    logTag,
                    arrayOf<Any?>()
                )
            }
            hideEmptyRowsSwitch.isChecked = filterState.defaultHideEmptyRows
            filterState.hideEmptyRows = filterState.defaultHideEmptyRows
        }

        buttonShare.setOnClickListener(IntervalClickListener(this, 4))
        buttonShare.setVisibility(if (olActivity!!.olModule!!.shareMode != 0) View.VISIBLE else View.GONE)
        // The header shows the live domain item when the service is connected, and otherwise a
        // formatted copy. Opening the page with a patient also logs a clinical viewing event with
        // the patient code.
        if (patientHolder != null) {
            patientView = com.google.android.material.datepicker.PatientHeader(root)
            val service = (olActivity?.serviceHelper?.service)!!
            if (service.isConnected()) {
                patientView?.showItem(
                    patientHolder?.item,
                    (olActivity?.serviceHelper?.service)!!.isConnected()
                )
            } else {
                patientView?.showPatient(
                    context, olActivity?.patientFormat,
                    DomainItemContainer(patientHolder?.item)
                )
            }
            DGMClinicalLogHelper.sendClinicalEvent(
                olActivity?.olModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_ONLINE_WIDGETS,
                String.format("patient code: %s", (patientHolder?.item?.patient)!!.codeText)
            )
        }
        setSpinnerIntervals(root)
        // Uses the first interval, matching the spinner's initial selection of index 0.
        timeInterval = resources.getIntArray(R.array.intervals_ints)[0]
        viewGridContainer = root.findViewById(R.id.olWidgetGridLayout)
        // Setting the calendar to UTC keeps the subtraction in whole elapsed hours. For example, a
        // first interval of 24 puts startDate exactly 24 hours before endDate, whatever local time
        // changes fall in between.
        val gmt_tz = TimeZone.getTimeZone("UTC")
        calendar.timeZone = gmt_tz
        calendar.time = endDate
        calendar.add(Calendar.HOUR_OF_DAY, timeInterval * -1)
        startDate = calendar.time
        updateTimeRangeInfo()
        viewRetryButton = viewEmptyState.findViewById(R.id.errorButtonRetry)
        viewRetryButton.setOnClickListener(CallbackDispatcher(5, this))

        if (olActivity != null && olActivity!!.isServiceActive()) {
            if (olActivity != null) {
                showLoader()
                olActivity!!.requestPageWidgets(currentPage.pageId)
            }
        }

        // Applies the module's default theme to the chart manager when one exists.
        val chartManager = MotionUtils.getChartManager(context)
        if (chartManager != null) {
            chartManager.theme =
                ParameterConfiguration.fromName(olActivity!!.olModule!!.localSettings?.getDefaultTheme())
        }
        androidx.savedstate.SavedStateHelpers.logInfo(
            "onCreate: chart theme set to '%s'",
            1,
            logTag,
            arrayOf<Any?>(MotionUtils.getChartManager(context)?.theme)
        )
        return root
    }

    lateinit var viewPageInfo: View
    lateinit var viewEmptyState: View
    lateinit var emptyStateText: TextView
    lateinit var loaderView: View
    lateinit var footerViewContainer: View
    lateinit var timezoneChangeViewContainer: View
    lateinit var timezoneChangeImageAlert1: ImageView
    lateinit var timezoneChangeImageAlert2: ImageView
    lateinit var filterActiveContainer: View
    lateinit var filterActiveInfoText: TextView

    /**
     * The page shown. Its label, icon and pageId are read in onCreateView, so it must be assigned
     * before the view is created.
     */
    lateinit var currentPage: DomainItem

    /**
     * Writes the window's ends into the two range views. Each instant is shifted by its own zone
     * offset and then formatted as UTC, so the text shows local wall-clock time. For example, an
     * offset of one hour in milliseconds turns 10:00 UTC into 11:00. Each end uses its own offset,
     * so a window that crosses a zone change shows both correctly.
     */
    fun updateTimeRangeInfo() {
        val startOffset = MotionUtils.getTimeZoneOffset(startDate.time)
        val endOffset = MotionUtils.getTimeZoneOffset(endDate.time)
        val startLocal = Date(startDate.time + startOffset)
        val endLocal = Date(endDate.time + endOffset)
        val format =
            String.format(
                "%s %s",
                DateUtils2.getLocalDatePattern(context),
                DateUtils2.getLocalTimePattern(context)
            )
        ViewUtils.setFormattedText(
            arrayOf<Any?>(DateUtils2.formatUtc(startLocal, format)),
            1,
            "%s",
            timerangeInfoView1
        )
        ViewUtils.setFormattedText(
            arrayOf<Any?>(DateUtils2.formatUtc(endLocal, format)),
            1,
            "%s",
            timerangeInfoView2
        )
    }

    /**
     * Fills the interval spinner with one "N hours" label per entry of R.array.intervals_ints. The
     * generated initial labels are all replaced in the loop. It selects index 0 without animation
     * before attaching the selection listener.
     */
    private fun setSpinnerIntervals(view: View) {
        Logger2.verbose(logTag, "setSpinnerIntervals")
        val intervals: MutableList<String> = ArrayList()
        val spinner = view.findViewById<Spinner>(R.id.spinnerIntervalsId)
        ToastUtils.disableScroll(spinner)
        val intervalTimes = resources.getIntArray(R.array.intervals_ints)
        val intervalLabels = Array(intervalTimes.size) { MessageFormatter.format(it, "it = ") }
        for (i in intervalTimes.indices) {
            intervalLabels[i] = String.format("%d %s", intervalTimes[i], getString(R.string.unit_hours))
        }
        intervals.addAll(Arrays.asList(*intervalLabels))

        val dataAdapter = ArrayAdapter(
            activity!!
                .applicationContext, R.layout.spinner_item, intervals
        )
        dataAdapter.setDropDownViewResource(R.layout.dropdown_item)
        spinner.adapter = dataAdapter
        spinner.setSelection(0, false)
        spinner.onItemSelectedListener = ItemSelectListener(this, 3)
    }

    /**
     * Fills the open value dialog's history list. It hides the dialog's loader and clears its
     * error text first. On error it shows the no-data message. On success it uses the returned
     * list, or a one-item list holding the placeholder record when the list is null.
     */
    override fun onValidationHistory(
        error: ErrorInfo?,
        datalistArg: ArrayList<*>?
    ) {
        @Suppress("UNCHECKED_CAST")
        val datalist = datalistArg as ArrayList<PatientRecord>?
        super.onValidationHistory(error, datalist)
        if (validationDialog == null) {
            return
        }

        val message = String.format(
            "onValidationHistory: err=%s, data=%s",
            error,
            datalist
        )
        Logger2.verbose(validationDialog!!.logTag, message)
        val progress = validationDialog!!.loadingPanel
        progress.visibility = View.GONE
        val errorMsg = validationDialog!!.findViewById<TextView>(R.id.errorMsg)
        errorMsg.text = ""
        val patientId = validationDialog!!.patient.patientId
        // The dialog's patient id is converted to Int for the placeholder record.
        val id = patientId.toInt()
        val value: TimedValue = validationDialog!!.item.timedValue
        val mockValue = value.value
        val timestamp = value.formattedTimestamp
        // This single placeholder record carries the item's value and its timestamp. It is shown
        // only when the call succeeded but returned no list.
        val mockRecord = PatientRecord()
        mockRecord.unitId = 1
        mockRecord.patientId = id
        mockRecord.gender = timestamp
        mockRecord.firstName = mockValue
        mockRecord.lastName = ""
        mockRecord.birthDate = ""
        mockRecord.roomName = "null"
        if (error == null) {
            if (datalist == null) {
                val mockDataList = ArrayList<PatientRecord>()
                mockDataList.add(mockRecord)
                validationDialog!!.setupValidationHistoryList(mockDataList)
            } else {
                validationDialog!!.setupValidationHistoryList(datalist)
            }
        } else {
            errorMsg.text = validationDialog!!.activity.getString(R.string.message_no_data_available)
        }
    }
}
