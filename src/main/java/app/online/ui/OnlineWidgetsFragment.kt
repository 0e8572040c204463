/*
 * Shows a page of patient widgets (charts, grids and event charts) for a time window and fills
 * them with server data. onCreateView binds the views and sets the window to the last timeInterval
 * hours ending at toDate. When the host's service is active it then asks for the page's widgets.
 * onPatientDataLoaded keeps the widgets that are not excluded, updateCurrentPageParameters
 * collects the parameter and query ids they need, and fetchPatientData sends the row requests and,
 * for event widgets, a device-event request. onGetPatientParamsAsRow attaches returned series to
 * chart widgets once the rows repository reports ready, and onGetPatientDeviceEvents turns events
 * into per-level counts over five time blocks. The widgets list, the id sets and fromDate/toDate
 * are state shared by these steps, while showLoader, hideLoader and the empty-state view switch
 * the screen between loading, content and error.
 */
package app.online.ui

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import actions.ActionCallback
import adapter.WidgetAdapter
import app.online.pages.ApiResponseListener
import app.archive.Logger2
import core.DomainItemContainer
import app.ui.util2.DateUtils2
import app.error.ErrorInfo
import app.callbacks.ObjectCallback
import identity.ui.ItemSelectListener
import app.list.DiaryClickHandler
import app.listeners2.CallbackDispatcher
import model.AlarmType
import app.diary.model.BlockEvent
import app.diary.model.ChartWidgetConfig
import app.diary.model.ChartType
import app.diary.model.DataPoint
import app.diary.model.DataSeries
import model.DataSourceType
import model.EventLevel
import app.diary.model.EventRecord
import app.diary.model.ParameterConfiguration
import model.QueryType
import app.diary.model.LineStyleType
import app.diary.model.DomainItem
import app.diary.model.WidgetParameterConfig
import app.diary.model.WidgetPatientData
import app.diary.model.WidgetType
import app.motion.MotionUtils
import app.diary.dataset.DatasetCollection
import app.share.ShareDialog
import formatting.MessageFormatter
import common.ToastUtils
import app.util3.AppUtils
import app.collections.ViewUtils

import androidx.savedstate.SavedStateHelpers
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ParameterDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDataRowRequestDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDeviceEventDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDeviceEventsRequestDTO
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import com.dorsaza.commonlib.exception.CodedError

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class OnlineWidgetsFragment : IndicationsFragment() {

    @JvmField
    var shareDialog: ShareDialog? = null
    @JvmField
    var chartBitmap: Bitmap? = null
    lateinit var buttonNext: View
    lateinit var buttonPrev: View
    lateinit var buttonRefresh: View
    lateinit var buttonShare: View
    lateinit var timerangeInfoView1: TextView
    lateinit var timerangeInfoView2: TextView
    @JvmField
    var timezoneInfoView: TextView? = null
    @JvmField
    var footerSeparatorView: View? = null
    @JvmField
    var footerActionView: View? = null
    /**
     * Time range in hours
     */
    @JvmField
    var timeInterval: Int = 0
    /**
     * Written to the request logs in fetchPatientData together with the patient and the time
     * window.
     */
    @JvmField
    var pageIndex = 0
    lateinit var retryButtonLayout: DGMRetryButtonLayout
    @JvmField
    var hasPendingRefresh = false
    /**
     * Data points selection offset in milliseconds
     */
    @JvmField
    var dataPointsOffsetMs = 0
    /** Whether the parameter list of a chart point is open. */
    @JvmField
    var isDialogShown = false
    /**
     * Read in onCreateView for the header text, the icon and the page id, so it must be set before
     * the view is created; reading a lateinit property earlier throws.
     */
    lateinit var currentPage: DomainItem
    lateinit var widgetsRecyclerView: RecyclerView
    /**
     * Created in onCreateView over the widgets list; every data change in this class is followed
     * by notifyDataSetChanged on it.
     */
    lateinit var widgetsAdapter: WidgetAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var viewEmptyState: View
    lateinit var loaderView: View
    lateinit var emptyStateText: TextView
    lateinit var footerViewContainer: View
    lateinit var slidingValuesContainer: View
    lateinit var slidingValuesCloseButton: View
    lateinit var timezoneChangeViewContainer: View
    lateinit var timezoneChangeImageAlert1: ImageView
    lateinit var timezoneChangeImageAlert2: ImageView
    @JvmField
    val logTag: String = OnlineWidgetsFragment::class.java.simpleName
    /**
     * Widgets of the current page.
     */
    @JvmField
    val widgets = ArrayList<WidgetPatientData>()
    @JvmField
    val pendingWidgets = ArrayList<app.diary.model.LabeledDataPoint>()
    /**
     * Parameter ids to send in PatientDataRowRequestDTO
     */
    @JvmField
    val parameterIds = HashSet<ParameterDTO>()
    /**
     * Query ids to send in PatientDataRowRequestDTO
     */
    @JvmField
    val queryIds = HashSet<ParameterDTO>()
    /**
     * Start of the requested window; onCreateView sets it to toDate minus timeInterval hours. Both
     * ends go into every request, the chart time range and the time range labels.
     */
    @JvmField
    var fromDate = Date()
    /**
     * End of the window, initialized to the moment this fragment object is created.
     */
    @JvmField
    var toDate = Date()

    /**
     * Switched to UTC in onCreateView and used there to subtract the interval from toDate.
     */
    @JvmField
    val calendar: Calendar = Calendar.getInstance()

    /**
     * Asks the host's Domain module whether the shown item has been invalidated and, if it has,
     * shows a confirmation dialog whose result goes to an ActionCallback bound to this fragment.
     * With no host activity or no item nothing happens.
     */
    final override fun onDomainRefresh() {
        Logger2.verbose(logTag, "onDomainRefresh")
        val hostActivity = olActivity
        if (hostActivity != null && olItem != null) {
            // The getModule result is cast directly, so a missing Domain module, or one of another
            // type, throws here.
            val module = hostActivity.olModule!!.serviceHolder!!.getModule("Domain") as DomainModule
            val isDomainItemInvalidated = module.isDomainItemInvalidated(olItem!!.item)
            SavedStateHelpers.logInfo("onDomainRefresh: isDomainItemInvalidated=%s", 1, logTag, arrayOf<Any?>(isDomainItemInvalidated))
            if (isDomainItemInvalidated) {
                olActivity!!.connectionHelper.showConfirmDialog(getString(2131952496), ActionCallback(9, this))
            }
        }
    }

    /**
     * Compares the whole-hour UTC offsets at the two ends of the window and, when they differ,
     * shows the alert container with one of two images for the direction. This method never hides
     * the container; fetchPatientData hides it before each load.
     */
    fun handleDatezoneChangeAlertView() {
        val offset1 = MotionUtils.getTimeZoneOffsetHours(fromDate.time)
        val offset2 = MotionUtils.getTimeZoneOffsetHours(toDate.time)
        val isChanged = offset1 != offset2
        val diff: Int
        if (isChanged) {
            timezoneChangeViewContainer.visibility = View.VISIBLE
            // diff is the signed change from start to end, e.g. offsets 1 and 2 give 1, 2 and 1
            // give -1.
            diff = offset2 - offset1
            // A positive diff (the offset grows across the window) shows the first image, and a
            // negative one shows the reverse image.
            if (diff > 0) {
                timezoneChangeImageAlert1.visibility = View.VISIBLE
                timezoneChangeImageAlert2.visibility = View.GONE
            } else {
                timezoneChangeImageAlert1.visibility = View.GONE
                timezoneChangeImageAlert2.visibility = View.VISIBLE
            }
        } else {
            diff = 0
        }
        Logger2.verbose(logTag, String.format(
            "handleDatezoneChangeAlertView offset1=%d, offset2=%d, diff=%d, is_changed=%s",
            offset1, offset2, diff, isChanged))
    }

    /**
     * Handles a batch of row data. On success it rebuilds the data of each chart widget from the
     * result; on failure it shows either the activity's alert or the retry state.
     */
    final override fun onGetPatientParamsAsRow(error: ErrorInfo?, result: DatasetCollection?) {
        super.onGetPatientParamsAsRow(error, result)
        Logger2.verbose(logTag, String.format(
            "onGetPatientParamsAsRow: error=%s, patientDataRows: %d, patientDataQueried: %d, widgets: %d",
            error,
            if (result == null) -1 else result.dataSeries.size,
            if (result != null) result.queriedTypes.size else -1,
            widgets.size))

        if (error == null) {
            // Several row requests can be outstanding, because fetchPatientData raises the
            // repository's expected count per request. Until the repository reports ready,
            // responses are ignored here and the loader stays up.
            if (!olActivity!!.olModule!!.patientDataAsRowsRep.isReady) {
                Logger2.verbose(logTag, "onGetPatientParamsAsRow: not ready")
                return
            }
            hideLoader()
            widgetsRecyclerView.visibility = View.VISIBLE
            viewEmptyState.visibility = View.GONE
            handleDatezoneChangeAlertView()

            // Only CHART and CHART_CUSTOM_QUERY widgets receive rows here. Their old series and
            // queried types are cleared first, so a repeated load does not pile up data.
            val chartWidgets = widgets.filter {
                it.widgetType == WidgetType.CHART || it.widgetType == WidgetType.CHART_CUSTOM_QUERY
            }
            for (widget in chartWidgets) {
                val foundParameterIds = ArrayList<Int>()
                val widgetData = widget.patientDataRows
                widgetData.dataSeries.clear()
                widgetData.queriedTypes.clear()

                // Every series in the result is offered to every chart widget. createParameter
                // gives the widget's configuration for that parameter id and index, or null when
                // the widget does not plot it. Series without points are skipped and only logged.
                result?.dataSeries?.let { rows ->
                    for (series in rows) {
                        val hasDataPoints = series.dataPoints.size > 0
                        val parameterId = series.parameterId
                        if (hasDataPoints) {
                            val parameter = widget.patientFilter.createParameter(parameterId, series.index)
                            if (parameter != null) {
                                widget.addDataRow(series)
                                // foundParameterIds only feeds the logs below, and it keeps each
                                // id once even when several series share it.
                                if (!foundParameterIds.contains(parameterId)) {
                                    foundParameterIds.add(parameterId)
                                }
                                // The series' unit is the fallback for an empty parameter label,
                                // and its rangeText is the fallback for an empty unit label;
                                // labels that are already configured are kept.
                                val parameterName = series.unit
                                val unitName = series.rangeText
                                SavedStateHelpers.logInfo("onGetPatientParamsAsRow: DEBUG: label=%s, parameterName=%s, unitLabel=%s, unitName=%s",
                                    4, logTag, arrayOf<Any?>(parameter.label, parameterName, parameter.unitLabel, unitName))
                                // fill missing labels with the names received from the server
                                if (parameter.label.length == 0) {
                                    parameter.label = parameterName
                                }
                                if (parameter.unitLabel.length == 0) {
                                    parameter.unitLabel = unitName
                                }
                                continue
                            }
                            SavedStateHelpers.logDebug("onGetPatientParamsAsRow: DEBUG: widget #%s configuration not found for parameter id: %s",
                                2, logTag, arrayOf<Any?>(widget.widgetId, parameterId))
                            continue
                        }
                        SavedStateHelpers.logDebug("onGetPatientParamsAsRow: DEBUG: no datapoints for parameter id: %s",
                            1, logTag, arrayOf<Any?>(parameterId))
                    }
                }
                // Queried types from the result are copied to each chart widget whether or not any
                // of its series matched.
                result?.queriedTypes?.let { queried ->
                    for (type in queried) {
                        widget.addQueriedType(type)
                    }
                }
                if (foundParameterIds.isEmpty()) {
                    SavedStateHelpers.logWarn("onGetPatientParamsAsRow: WARN: widget id '%s' got no datapoints! Expected parameters id: %s",
                        2, logTag, arrayOf<Any?>(widget.widgetId, widget.patientFilter.getParameters()))
                    continue
                }
                SavedStateHelpers.logDebug("onGetPatientParamsAsRow: DEBUG: widget id '%s' has datapoints for parameter ids: %s",
                    2, logTag, arrayOf<Any?>(widget.widgetId, foundParameterIds))
            }
            // Checks every widget, including the non-chart ones that get their data elsewhere, and
            // logs those that still have no series.
            for (widget in widgets) {
                if (widget.patientDataRows.dataSeries.size > 0) {
                    continue
                }
                SavedStateHelpers.logWarn("onGetPatientParamsAsRow: WARN: could not add data rows to widget: %s", 1, logTag,
                    arrayOf<Any?>(widget))
            }
            // One full refresh after all widgets are updated; item animations are turned off in
            // onCreateView.
            widgetsAdapter.notifyDataSetChanged()
            return
        }

        Logger2.warn(logTag, String.format("onGetPatientParamsAsRow: WARN: %s", error.formatMessage()))
        hideLoader()

        // check for authentication error
        if (error.code == 401 || error.code == 403) {
            // For 401 and 403, hideLoader has already made the list visible again, and only the
            // activity's alert is added.
            olActivity?.showAlert(error.formatMessage())
        } else {
            // show offline state for all errors except for authentication issue
            retryButtonLayout.setErrorMsg(error.formatMessage())
            widgetsRecyclerView.visibility = View.GONE
            viewEmptyState.visibility = View.VISIBLE
            // The retry layout carries the error message, so the empty-state text is blanked.
            emptyStateText.text = ""
        }
    }

    /**
     * Content state: the loader is gone, the list and footer are visible and the empty state is
     * gone. showLoader sets the opposite state and also hides the footer.
     */
    fun hideLoader() {
        Logger2.verbose(logTag, "hideLoader")
        loaderView.visibility = View.GONE
        widgetsRecyclerView.visibility = View.VISIBLE
        viewEmptyState.visibility = View.GONE
        footerViewContainer.visibility = View.VISIBLE
    }

    /**
     * Receives the page's widget list. The unchecked cast assumes that every element is a
     * WidgetPatientData, and a null list makes the cast throw.
     */
    final override fun onPatientDataLoaded(
        error: ErrorInfo?,
        widgetsArg: ArrayList<*>?
    ) {
        @Suppress("UNCHECKED_CAST")
        val widgets = widgetsArg as ArrayList<WidgetPatientData>
        Logger2.verbose(logTag, String.format("onGetPageWidgets: error=%s, widgets=%d", error, widgets.size))

        if (error == null) {
            // An empty list hides the loader here; updateWidgetsList then shows the empty state.
            if (widgets.size == 0) {
                hideLoader()
            }
            this.updateWidgetsList(widgets)
        } else {
            hideLoader()

            // check for authentication error
            if (error.code == 401 || error.code == 403) {
                olActivity?.showAlert(error.formatMessage())
            } else {
                // show offline state for all errors except for authentication issue
                retryButtonLayout.setErrorMsg(error.formatMessage())
                widgetsRecyclerView.visibility = View.GONE
                viewEmptyState.visibility = View.VISIBLE
                emptyStateText.text = ""
            }
        }
    }

    /**
     * Updates this.widgets
     */
    private fun updateWidgetsList(widgets: ArrayList<WidgetPatientData>) {

        // Copies the loaded widgets into this.widgets, leaving out the ones
        // AppUtils.isWidgetExcluded rejects. For example, 4 loaded widgets with 1 excluded leave 3
        // and log that items were filtered.
        SavedStateHelpers.logInfo("updateWidgetsList: %s", 1, logTag, arrayOf<Any?>(widgets))

        this.widgets.clear()

        for (data in widgets) {
            if (AppUtils.isWidgetExcluded(data)) continue
            this.widgets.add(data)
        }

        if (widgets.size > this.widgets.size) {
            Logger2.debug(logTag, "updateWidgetsList: DEBUG: some items have been filtered")
        }

        this.widgetsAdapter.notifyDataSetChanged()

        SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(this.widgets.size, this.widgets), 2, Locale.getDefault(),
            "updateWidgetsList: widgets=%d, %s", logTag)

        // With at least one widget, the id sets are rebuilt before fetchPatientData reads them.
        // The empty state becomes INVISIBLE, keeping its layout space, and showLoader then makes
        // it GONE.
        if (this.widgets.size > 0) {
            viewEmptyState.visibility = View.INVISIBLE
            this.updateCurrentPageParameters()

            this.fetchPatientData()
        } else {
            // No widgets are left, so the empty state is shown, the footer is hidden and no data
            // request is made.
            hideLoader()
            viewEmptyState.visibility = View.VISIBLE
            footerViewContainer.visibility = View.GONE
        }
    }

    /**
     * Walks currentPage.widgets, casting each one to WidgetPatientData with a ChartWidgetConfig
     * filter, and sets defaultStrokeWidth to 5 on each. A widget of another kind makes the cast
     * throw.
     */
    fun setChartAxisX_LabelCount() {
        val labelCount = 5
        Logger2.verbose(logTag, String.format("setChartAxisX_LabelCount: set %d on %d widgets",
            labelCount, currentPage.widgets.size))
        for (widget in currentPage.widgets) {
            ((widget as WidgetPatientData).patientFilter as ChartWidgetConfig).defaultStrokeWidth = 5
        }
    }

    /**
     * Only logs; binding the service starts no load here.
     */
    final override fun onServiceBound() {
        Logger2.verbose(logTag, "onServiceBound")
    }

    /**
     * Loading state: only the loader is visible. It is called before the page request and before
     * each data fetch.
     */
    fun showLoader() {
        Logger2.verbose(logTag, "showLoader")
        loaderView.visibility = View.VISIBLE
        widgetsRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
        footerViewContainer.visibility = View.GONE
    }

    /**
     * Rebuilds parameterIds and queryIds from the parameters of all widgets. When there are no
     * widgets, it instead puts the error_code_P0008 text into the empty state.
     */
    fun updateCurrentPageParameters() {

        val widgetsSize = this.widgets.size
        val parametersSize = this.parameterIds.size
        val queriesSize = this.queryIds.size

        Logger2.verbose(
            logTag, String.format(
            "updateCurrentPageParameters: (before) widgets: %d, parameters: %d, queryIds: %d",
            widgetsSize, parametersSize, queriesSize)
        )

        // When widgets is empty, the id sets keep whatever they held before.
        if (this.widgets.isEmpty()) {
            val errorMsg = activity!!.getString(R.string.error_code_P0008)
            widgetsRecyclerView.visibility = View.GONE
            viewEmptyState.visibility = View.VISIBLE

            // The text is replaced only when the resource string is not empty.
            if (errorMsg != null && errorMsg.length != 0) {
                emptyStateText.text = errorMsg
            }
            footerViewContainer.visibility = View.GONE
        } else {
            this.parameterIds.clear()
            this.queryIds.clear()

            for (wColumn in widgets) {
                // Only ChartWidgetConfig and WidgetParameterConfig filters supply parameters;
                // other widgets add nothing to the sets.
                var parameters: ArrayList<OLWidgetParameter> = ArrayList()
                if (wColumn.patientFilter is ChartWidgetConfig) {
                    parameters = (wColumn.patientFilter as ChartWidgetConfig).parameters as ArrayList<OLWidgetParameter>
                } else if (wColumn.patientFilter is WidgetParameterConfig) {
                    parameters = (wColumn.patientFilter as WidgetParameterConfig).parameters as ArrayList<OLWidgetParameter>
                }

                if (parameters.isNotEmpty()) {
                    // Parameter and query ids, without duplicates
                    for (parameter in parameters) {

                        val paramDTO = parameter.toDto()

                        Logger2.verbose(logTag, String.format("updateCurrentPageParameters: widget '%s', paramDTO: %s", wColumn.widgetId, paramDTO) )

                        // A DTO goes into parameterIds when parameterID is above 0 and into
                        // queryIds when queryID is above 0. So a DTO with both ids lands in both
                        // sets, and one with neither is dropped.
                        if (paramDTO.parameterID > 0 && !this.parameterIds.contains(paramDTO)) {
                            this.parameterIds.add(paramDTO)
                        }
                        if (paramDTO.queryID > 0 && !this.queryIds.contains(paramDTO)) {
                            this.queryIds.add(paramDTO)
                        }
                    }
                }
            }
        }
        SavedStateHelpers.logInfo(
            "updateCurrentPageParameters: (after) widgets: %d, parameters: %d, queryIds: %d", 3, logTag,
            arrayOf<Any?>(this.widgets.size, this.parameterIds.size, this.queryIds.size)
        )
    }

    /**
     * Shows both ends of the window as local wall-clock time: the zone offset is added to the UTC
     * millis and the result is formatted as UTC. For example, 10:00 UTC with an offset of
     * 3,600,000 ms is shown as 11:00, using the device's date and time patterns.
     */
    fun updateTimerangeInfo() {
        // Each end gets its own offset, so a window that crosses an offset change shows each end
        // in the offset in force at that instant.
        val fromOffset = MotionUtils.getTimeZoneOffset(fromDate.time)
        val toOffset = MotionUtils.getTimeZoneOffset(toDate.time)
        val localFromDate = Date(fromDate.time + fromOffset)
        val localToDate = Date(toDate.time + toOffset)
        val format = String.format("%s %s", DateUtils2.getLocalDatePattern(context), DateUtils2.getLocalTimePattern(context))
        ViewUtils.setFormattedText(arrayOf<Any?>(DateUtils2.formatUtc(localFromDate, format)), 1, "%s", timerangeInfoView1)
        ViewUtils.setFormattedText(arrayOf<Any?>(DateUtils2.formatUtc(localToDate, format)), 1, "%s", timerangeInfoView2)
    }

    /**
     * Turns device events into counts per event level over five equal blocks of the window and
     * loads them into EVENTS widgets as scatter charts; errors are handled as in
     * onGetPatientParamsAsRow.
     */
    final override fun onGetPatientDeviceEvents(error: ErrorInfo?, eventsArg: ArrayList<*>?) {
        @Suppress("UNCHECKED_CAST")
        val events = (eventsArg ?: ArrayList<EventRecord>()) as ArrayList<EventRecord>
        super.onGetPatientDeviceEvents(error, events)
        val eventsCount = events.size
        val eventWidgets = widgets.filter { it.widgetType == WidgetType.EVENTS }
        Logger2.verbose(logTag, String.format(
            "onGetPatientDeviceEvents: error=%s, patientDeviceEvents: %d, widgets type='events': %d",
            error, eventsCount, eventWidgets.size))

        if (error == null) {
            hideLoader()
            widgetsRecyclerView.visibility = View.VISIBLE
            viewEmptyState.visibility = View.GONE
            handleDatezoneChangeAlertView()

            val eventWidgetsCount = widgets.filter { it.widgetType == WidgetType.EVENTS }.size
            // More than one EVENTS widget only produces a warning; each of them still gets the
            // same series below.
            if (eventWidgetsCount != 1) {
                SavedStateHelpers.logWarn("onGetPatientDeviceEvents: WARN! found %d widget type='events'. Allowed: 1",
                    1, logTag, arrayOf<Any?>(eventWidgetsCount))
            }

            // one data series per event level
            val eventsByLevel = HashMap<Int?, ArrayList<EventRecord>>()
            // Events are grouped by eventTypeCode, which must not be null. That code becomes the
            // series' parameterId and is later read back as an EventLevel id.
            for (event in events) {
                SavedStateHelpers.logInfo("toPatientDataRow: patientDeviceEvent=%s", 1, "f", arrayOf<Any?>(event))
                val level = event.eventTypeCode
                if (!eventsByLevel.containsKey(level)) {
                    eventsByLevel[level!!] = ArrayList()
                }
                eventsByLevel[level]!!.add(event)
            }
            val seriesList = ArrayList<DataSeries>()
            for (level in eventsByLevel.keys) {
                Logger2.verbose("f", String.format("toPatientDataRow: key=%s, data=%s", level, eventsByLevel[level]))
                // Each event becomes a point at its parsed date, labeled with its code and
                // highlighted while endEvent is false; the points are then counted into blocks
                // below.
                val series = DataSeries(level!!, 0, 0, "", "", "", "", app.diary.model.ParameterAPISourceValidationType.UNKNOWN, 0)
                for (event in eventsByLevel[level]!!) {
                    // event.date is parsed with a pattern that has milliseconds but no zone field.
                    val time = DateUtils2.parseDate(event.date, "yyyy-MM-dd'T'HH:mm:ss.SSS").time
                    val point = DataPoint(event.eventTypeCode!!.toString(), time)
                    point.label = event.code ?: ""
                    // Events that have not ended are highlighted.
                    point.highlighted = !event.endEvent
                    series.addDataPoint(point)
                }
                seriesList.add(series)
            }

            // split the time range in 5 blocks and count the events of each level per block
            val rangeFromDate = fromDate
            val rangeToDate = toDate
            SavedStateHelpers.logInfo("groupByTimeRanges: data size: %d, %s", 2, "f", arrayOf<Any?>(seriesList.size, seriesList))
            val fromDateUTCstr = DateUtils2.formatUtc(rangeFromDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val toDateUTCstr = DateUtils2.formatUtc(rangeToDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // fromTime and toTime come from formatting the window in UTC and parsing it back with
            // the same pattern.
            val fromTime = DateUtils2.parseDate(fromDateUTCstr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").time
            val toTime = DateUtils2.parseDate(toDateUTCstr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").time
            SavedStateHelpers.logInfo("groupByTimeRanges: fromDate=%s, toDate=%s", 2, "f", arrayOf<Any?>(rangeFromDate, rangeToDate))
            Logger2.verbose("f", String.format("groupByTimeRanges: fromDateUTCstr=%s, toDateUTCstr=%s",
                fromDateUTCstr, toDateUTCstr))
            // blockSize uses integer division, so the five blocks cover 5 * blockSize ms from
            // fromTime. A 6-hour window (21,600,000 ms) gives blocks of 4,320,000 ms, while a 12
            // ms span gives 2 ms blocks that end 2 ms before toTime.
            val blockSize = (toTime - fromTime) / 5
            val mapBlocks = HashMap<Int, ArrayList<Long>>()
            // Each block is [start, end) with start = fromTime + id * blockSize; in the 6-hour
            // example, block 1 starts 4,320,000 ms after fromTime.
            for (blockId in 0..4) {
                val block = ArrayList<Long>()
                block.add(blockId * blockSize + fromTime)
                block.add((blockId + 1) * blockSize + fromTime)
                mapBlocks[blockId] = block
                val blockStart = DateUtils2.formatUtc(Date(block[0]), "yyyy-MM-dd HH:mm:ss")
                SavedStateHelpers.logDebug("groupByTimeRanges: added block #%d, (%s, %s)", 3, "f",
                    arrayOf<Any?>(blockId, blockStart, DateUtils2.formatUtc(Date(block[1]), "yyyy-MM-dd HH:mm:ss")))
            }
            Logger2.verbose("f", String.format("groupByTimeRanges: mapBlocks=%s, fromDate=%s, toDate=%s",
                mapBlocks, fromTime, toTime))

            val mapEventCounter = HashMap<Int, ArrayList<BlockEvent>>()
            for (series in seriesList) {
                for (point in series.dataPoints) {
                    val time = point.timestamp
                    var foundBlockId = -1
                    // The blocks do not overlap, so the HashMap's key order does not change the
                    // result. A time before fromTime, or at or past the last block's end, matches
                    // no block and is only logged.
                    for (key in mapBlocks.keys) {
                        val block = mapBlocks[key]!!
                        if (time >= block[0] && time < block[1]) {
                            foundBlockId = key
                            break
                        }
                    }
                    if (foundBlockId < 0) {
                        SavedStateHelpers.logWarn("groupByTimeRanges: blockId=%d, dataPoint=%s, date=%s", 3, "f",
                            arrayOf<Any?>(foundBlockId, point, point.formatTimestamp("yyyy-MM-dd HH:mm:ss")))
                    } else {
                        Logger2.verbose("f", String.format("groupByTimeRanges: blockId=%d, dataPoint=%s, date=%s",
                            foundBlockId, point, point.formatTimestamp("yyyy-MM-dd HH:mm:ss")))
                        // Each point adds 1 to the BlockEvent for its block and level code. The
                        // first point creates it with counter 1 and later points increment it, so
                        // three events of one level code in block 2 leave one entry with counter
                        // 3.
                        val level = EventLevel.fromId(series.parameterId)
                        val blockEvent = BlockEvent()
                        blockEvent.blockId = foundBlockId
                        blockEvent.eventLevel = level
                        blockEvent.counter = 1
                        if (!mapEventCounter.containsKey(foundBlockId)) {
                            mapEventCounter[foundBlockId] = ArrayList()
                            mapEventCounter[foundBlockId]!!.add(blockEvent)
                        } else {
                            val blockEvents = mapEventCounter[foundBlockId]!!
                            Logger2.verbose("G", String.format("addToList: element=%s, list=%s", blockEvent, blockEvents))
                            val sublist = blockEvents.filter { it.eventLevel.code() == blockEvent.eventLevel.code() }
                            if (sublist.isEmpty()) {
                                blockEvents.add(blockEvent)
                            } else {
                                sublist[0].counter += blockEvent.counter
                            }
                            SavedStateHelpers.logInfo("addToList: sublist=%s", 1, "G", arrayOf<Any?>(sublist))
                        }
                    }
                }
                SavedStateHelpers.logDebug("groupByTimeRanges: analyzed '%d' mapEventCounter=%s", 2, "f",
                    arrayOf<Any?>(series.parameterId, mapEventCounter))
            }
            Logger2.debug("f", String.format("groupByTimeRanges: mapEventCounter=%s", mapEventCounter))

            // replace the data points with one counter per block, placed in the middle of the block
            for (series in seriesList) {
                // Series are rewritten in place: a series gets one point for each block that holds
                // its level and none for the other blocks. The point sits at the block middle
                // (block 0 of the 6-hour example at fromTime + 2,160,000 ms), and its value and
                // label are the count.
                series.dataPoints.clear()
                val level = EventLevel.fromId(series.parameterId)
                for (key in mapEventCounter.keys) {
                    val block = mapBlocks[key]!!
                    val blockStart = block[0]
                    val blockEnd = block[1]
                    val blockMiddle = (blockEnd - block[0]) / 2 + blockStart
                    val sublist = mapEventCounter[key]!!.filter { it.eventLevel.code() == level.code() }
                    if (sublist.isEmpty()) {
                        SavedStateHelpers.logDebug("groupByTimeRanges: DEBUG: not found %s in block #%d", 2, "f",
                            arrayOf<Any?>(level, key))
                    } else {
                        val count = sublist[0].counter
                        if (count == 0) {
                            SavedStateHelpers.logWarn("groupByTimeRanges: value zero found in block #%d %s", 2, "f",
                                arrayOf<Any?>(key, level))
                        }
                        val point = DataPoint(count.toString(), blockMiddle)
                        point.label = sublist[0].counter.toString()
                        series.addDataPoint(point)
                    }
                }
            }

            val eventsWidgets = widgets.filter { it.widgetType == WidgetType.EVENTS }
            // Every EVENTS widget is relabeled and has its rows replaced by the counted series.
            // Each series also gets a parameter built from the level's severity and color.
            for (widget in eventsWidgets) {
                val configuration = widget.patientFilter as ChartWidgetConfig
                widget.label = "Events"
                val widgetData = widget.patientDataRows
                widgetData.dataSeries.clear()
                widgetData.queriedTypes.clear()
                for (series in seriesList) {
                    widget.addDataRow(series)
                    val parameterId = series.parameterId
                    val level = EventLevel.fromId(parameterId)
                    val parameter = OLWidgetParameter()
                    parameter.parameterId = parameterId
                    val severity = level.severity
                    parameter.label = when (severity) {
                        50 -> "L"
                        60 -> "M"
                        70 -> "H"
                        else -> "I"
                    }
                    // Masking with 0xFFFFFF drops the alpha byte, so the color int 0xFFFF8800
                    // becomes "#FF8800"; fill and border use the same value.
                    parameter.fillColor = String.format("#%06X", 0xFFFFFF and level.getColor(widgetsRecyclerView.context))
                    parameter.borderColor = String.format("#%06X", 0xFFFFFF and level.getColor(widgetsRecyclerView.context))
                    parameter.updateMode = LineStyleType.CONTINUOUS
                    parameter.alarmType = when (severity) {
                        50 -> AlarmType.ALARM_INFO
                        60 -> AlarmType.ALARM_TRIANGLE
                        70 -> AlarmType.ALARM_BELL
                        else -> AlarmType.ALARM_NONE
                    }
                    (configuration.parameters as ArrayList<OLWidgetParameter>).removeAll { it.parameterId == parameterId }
                    // Any earlier parameter with this id is removed just before this add, so
                    // repeated loads replace the level's entry instead of duplicating it.
                    configuration.parameters.add(parameter)
                    // Set inside the loop, so an EVENTS widget that gets no series keeps its
                    // previous chart type.
                    configuration.chartType = ChartType.SCATTER
                }
            }
            widgetsAdapter.notifyDataSetChanged()
            return
        }

        Logger2.warn(logTag, String.format("onGetPatientDeviceEvents: WARN: %s", error.formatMessage()))
        hideLoader()

        // check for authentication error
        if (error.code == 401 || error.code == 403) {
            olActivity?.showAlert(error.formatMessage())
        } else {
            // show offline state for all errors except for authentication issue
            retryButtonLayout.setErrorMsg(error.formatMessage())
            widgetsRecyclerView.visibility = View.GONE
            viewEmptyState.visibility = View.VISIBLE
            emptyStateText.text = ""
        }
    }

    /**
     * Binds the views, wires the buttons and the interval spinner, and sets the initial window and
     * chart theme. When the host's service is active it also requests the page's widgets.
     * currentPage, olActivity and its olModule must be available here, since the non-null
     * assertions throw otherwise.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        Logger2.debug(logTag, "onCreateView")

        val contentView = inflater.inflate(R.layout.fragment_indications_online_widgets, container, false)

        val header = contentView.findViewById<TextView>(R.id.header)
        val headerIcon = contentView.findViewById<ImageView>(R.id.header_icon)

        header.text = currentPage.label

        if (currentPage.isRecognized()) {
            headerIcon.setImageDrawable(currentPage.getIcon(headerIcon.context))
            headerIcon.visibility = View.VISIBLE
        } else {
            headerIcon.visibility = View.GONE
        }

        // Views are bound first because updateTimerangeInfo, updateCurrentPageParameters and
        // showLoader, called later in this method, write to these lateinit fields.
        viewEmptyState = contentView.findViewById(2131296890)

        emptyStateText = contentView.findViewById(R.id.empty_state_text)
        loaderView = contentView.findViewById(R.id.view_loader)

        widgetsRecyclerView = contentView.findViewById<View>(R.id.widgets_list) as RecyclerView
        footerViewContainer = contentView.findViewById(R.id.view_footer_container)
        slidingValuesContainer = contentView.findViewById(R.id.view_sliding_values)
        slidingValuesCloseButton = contentView.findViewById(R.id.button_sliding_values_close)

        timezoneChangeViewContainer = contentView.findViewById(R.id.view_alert_timezone_change)
        timezoneChangeImageAlert1 = contentView.findViewById(R.id.image_alert_timezone_change)
        timezoneChangeImageAlert2 = contentView.findViewById(R.id.image_alert_timezone_change_reverse)
        timerangeInfoView1 = contentView.findViewById(R.id.timerange_info_view1)
        timerangeInfoView2 = contentView.findViewById(R.id.timerange_info_view2)

        buttonNext = contentView.findViewById(R.id.button_next)
        buttonPrev = contentView.findViewById(R.id.button_prev)
        buttonRefresh = contentView.findViewById(R.id.button_refresh)
        buttonShare = contentView.findViewById(R.id.button_share)

        // All four buttons and the sliding-values close button share PagerClickListener and are
        // told apart by the index passed in.
        buttonNext.setOnClickListener(PagerClickListener(this, 0))

        buttonPrev.setOnClickListener(PagerClickListener(this, 1))

        buttonRefresh.setOnClickListener(PagerClickListener(this, 2))

        buttonShare.setOnClickListener(PagerClickListener(this, 3))

        slidingValuesCloseButton.setOnClickListener(PagerClickListener(this, 4))

        // Sharing is offered only when the module's share mode is not 0.
        buttonShare.visibility = if (
                olActivity!!.olModule!!.getShareMode() != 0
        ) View.VISIBLE else View.GONE

        // The DiaryClickHandler work is deferred until the content view's layout is ready.
        app.util.ToastUtils.runWhenReady(null, Runnable { DiaryClickHandler(7, this, contentView).onLayoutReady() }, contentView)

        // An anonymized service shows the item as it is, and otherwise the full patient details
        // are shown in the activity's format. Either way a clinical event with the patient code is
        // logged, which needs item.patient to be non-null.
        if (this.olItem != null) {
            this.patientView = PatientHeader(contentView)

            if (olActivity?.serviceHelper?.service!!.isAnonymized()) {
                this.patientView?.showItem(this.olItem?.item, olActivity?.serviceHelper?.service!!.isAnonymized())
            } else {
                this.patientView?.showPatient(
                    context,
                    olActivity?.patientFormat, DomainItemContainer(this.olItem?.item))
            }

            DGMClinicalLogHelper.sendClinicalEvent(
                olActivity?.olModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_ONLINE_WIDGETS,
                String.format("patient code: %s", this.olItem?.item?.patient!!.codeText)
            )
        }

        Logger2.verbose(logTag, "setSpinnerIntervals")

        val spinnerItems = ArrayList<String>()
        val intervalList = contentView.findViewById<Spinner>(R.id.interval_options_spinner)
        ToastUtils.applySpinnerStyle(intervalList)

        // Each option is shown as the number followed by the hours string, e.g. 12 with an English
        // hours string becomes "12 hours".
        val values = resources.getIntArray(R.array.data_range_options)

        val formattedValues = Array<String>(values.size) {
            MessageFormatter.format(it, "it = ")
        }

        for (i in values.indices) {
            formattedValues[i] = String.format("%d %s", values[i], getString(R.string.hours))
        }

        spinnerItems.addAll(formattedValues.toMutableList())

        val adapter = ArrayAdapter<String>(activity!!.applicationContext, R.layout.item_spinner_intervals, spinnerItems)
        adapter.setDropDownViewResource(R.layout.item_spin)

        intervalList.adapter = adapter
        // Selecting index 0 without animation matches timeInterval below, which takes the first
        // option value.
        intervalList.setSelection(0, false)
        intervalList.onItemSelectedListener = ItemSelectListener(this, 6)

        timeInterval = resources.getIntArray(R.array.data_range_options)[0]

        // The adapter is built over the widgets field itself and is given this fragment.
        widgetsAdapter = WidgetAdapter(widgets)

        widgetsAdapter.fragment = this

        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true

        widgetsRecyclerView.layoutManager = layoutManager
        ViewUtils.decorate(widgetsRecyclerView)
        widgetsRecyclerView.setHasFixedSize(false)

        widgetsRecyclerView.adapter = widgetsAdapter

        // Disable item animations
        val itemAnimator = widgetsRecyclerView.itemAnimator as SimpleItemAnimator
        itemAnimator.supportsChangeAnimations = false
        widgetsRecyclerView.itemAnimator = null

        // The window is computed in UTC: with timeInterval 6 and toDate at 12:00 UTC, fromDate
        // becomes 06:00 UTC.
        val gmtTimeZone = TimeZone.getTimeZone("UTC")
        calendar.timeZone = gmtTimeZone
        calendar.time = toDate

        calendar.add(Calendar.HOUR_OF_DAY, -1 * timeInterval)

        fromDate = calendar.time

        updateTimerangeInfo()

        retryButtonLayout = viewEmptyState.findViewById(R.id.retry_layout)
        // Tapping the retry layout goes to a CallbackDispatcher bound to this fragment.
        retryButtonLayout.setOnClickListener(CallbackDispatcher(9, this))

        // With widgets still empty, this puts the P0008 text into the empty state; showLoader
        // below hides it again when a request is made.
        updateCurrentPageParameters()

        // make online request and start loader
        if (olActivity != null && olActivity!!.isServiceActive()) {
            // The page widgets request is made only while the activity's service is active;
            // otherwise the screen stays as set above.
            val onlineActivity = olActivity
            if (onlineActivity != null) {
                showLoader()
                onlineActivity.requestPageWidgets(currentPage.pageId)
            }
        }

        // The preference is stored in minutes and converted to ms, so 5 gives 300,000. A null
        // domainItem gives 0, and a non-null one must wrap a SharedPreferences.
        val preferenceStore = domainItem
        dataPointsOffsetMs = (if (preferenceStore != null) {
            (preferenceStore.target as SharedPreferences?)!!.getInt("DataPointsSelectionOffset", 0)
        } else {
            0
        }) * 60000

        // The chart theme comes from the module's default theme setting. The slider color below is
        // white for the DARK theme and dark gray for any other.
        val chartManager = MotionUtils.getChartManager(
            context
        )

        if (chartManager != null) {
            chartManager.theme = ParameterConfiguration.fromName(olActivity!!.olModule!!.localSettings?.getDefaultTheme())
        }

        SavedStateHelpers.logInfo("onCreate: chart theme set to '%s'", 1, logTag,
            arrayOf<Any?>(MotionUtils.getChartManager(context)?.theme))

        val sliderColor = if (MotionUtils.getChartManager(context)?.theme == ParameterConfiguration.DARK) {
            "#ffffff"
        } else {
            "#333333"
        }
        Logger2.verbose(widgetsAdapter.tag, String.format("setSliderColor: %s", sliderColor))
        widgetsAdapter.slidingIndicatorColor = sliderColor

        return contentView
    }

    /**
     * Fetches Patient Data starting from an array of widgets an parametersIds
     */
    fun fetchPatientData() {
        // Resets the rows repository, then sends one request for each kind of data the page needs.
        // That means up to two row requests (validated and raw) for CHART, GRID and
        // GRID_CUSTOM_QUERY widgets, one device-events request for EVENTS widgets and one query
        // row request for CHART_CUSTOM_QUERY widgets.
        Logger2.verbose(logTag, String.format("fetchPatientData: paramsIds=%d, queryIds=%d", this.parameterIds.size, this.queryIds.size))

        // With no widgets nothing is requested and the screen is left as it is.
        if (this.widgets.isEmpty()) {
            Logger2.warn(logTag, "fetchPatientData: WARN: no widgets in this page")
            return
        }

        // count widgets by type
        val mapWidgetType = HashMap<WidgetType?, Int>()

        // Counts widgets per type, though only the presence of a key is used below; two CHART
        // widgets and one EVENTS widget give {CHART=2, EVENTS=1}.
        for (wColumn2 in this.widgets) {
            if (mapWidgetType.containsKey(wColumn2.widgetType)) {
                mapWidgetType[wColumn2.widgetType] = mapWidgetType[wColumn2.widgetType]!! + 1
            } else {
                mapWidgetType[wColumn2.widgetType] = 1
            }
        }

        SavedStateHelpers.logInfo("fetchPatientData: mapWidgetType=%s", 1, logTag, arrayOf<Any?>(mapWidgetType))

        if (olActivity == null) {
            Logger2.warn(logTag, "fetchPatientData: WARN: no activity")
            return
        }

        // The timezone alert is hidden before each load; handleDatezoneChangeAlertView shows it
        // again only after a successful response.
        timezoneChangeViewContainer.visibility = View.GONE
        showLoader()

        // Display custom chart label string on current activity, if available
        val chartManager = MotionUtils.getChartManager(
            context
        )

        if (chartManager != null) {
            chartManager.label = String.format(
                context!!.getString(
                R.string.forma_placeholder_date))
        }

        val domainContext = olActivity!!.applicationContext
        // The chart manager gets the window as float millisecond timestamps.
        val minTimestamp = fromDate.time.toFloat()
        val maxTimestamp = toDate.time.toFloat()

        MotionUtils.getChartManager(domainContext)?.setDataTimeRange(minTimestamp,
            maxTimestamp
        )

        // The expected response count starts at 0, and each non-empty parameter list below raises
        // it by one.
        olActivity!!.olModule!!.patientDataAsRowsRep.clear(0)

        // A page with only CHART_CUSTOM_QUERY or EVENTS widgets skips these row requests.
        if (mapWidgetType.containsKey(WidgetType.CHART) ||
            mapWidgetType.containsKey(WidgetType.GRID) ||
            mapWidgetType.containsKey(WidgetType.GRID_CUSTOM_QUERY)) {
            // AppUtils.getParametersByType splits parameterIds by its boolean flag: raw uses false
            // and validated uses true.
            val raw = AppUtils.getParametersByType(
                widgets,
                parameterIds, false
            )
            val validated = AppUtils.getParametersByType(
                widgets,
                parameterIds, true
            )

            // expect one more response for each list that is not empty
            if (raw.size > 0) {
                val rowsRepository = olActivity!!.olModule!!.patientDataAsRowsRep
                rowsRepository.clear(rowsRepository.expected + 1)
            }

            if (validated.size > 0) {
                val rowsRepository = olActivity!!.olModule!!.patientDataAsRowsRep
                rowsRepository.clear(rowsRepository.expected + 1)
            }

            val patientId = this.olItem?.getPatientId()!!.toInt()

            // Pass 0 sends the validated list with dataSource 1, and pass 1 sends the raw list
            // with dataSource 0. A pass whose request has no parameters is only logged.
            for (i in 0..1) {

                val request = PatientDataRowRequestDTO()

                SavedStateHelpers.logInfo(
                    "fetchPatientData: patient=%d@%s, widgets=%d, dataRaw=%d, dataValidated=%d, timeInterval=%d, indexPage=%d, fromDate=%s, toDate=%s", 9, logTag,
                    arrayOf<Any?>(patientId, olItem?.getPatientCode(), widgets.size, raw.size, validated.size, timeInterval, pageIndex, fromDate, toDate)
                )

                request.patientID = patientId
                request.setDateInterval(fromDate, toDate)

                val params = if (i == 1) {
                    request.dataSource = 0
                    raw
                } else {
                    request.dataSource = 1
                    validated
                }

                // The array is sized to the list, so toArray fills it in place.
                if (request.parameters == null) {
                    request.parameters = Array(params.size) { ParameterDTO() }
                }

                params.toArray(request.parameters)

                if (request.hasParameters()) {
                    olActivity?.requestPatientDataAsRow(request)
                } else {
                    SavedStateHelpers.logWarn(
                        "fetchPatientData: WARN: no parameters for patient=%d@%s, i=%d (dataSource: %s)", 4, logTag,
                        arrayOf<Any?>(patientId, olItem?.getPatientCode(), i, request.dataSource.toString()))
                }
            }
        }

        // The events request goes straight through the module's apiService and httpClient, and the
        // response is handled by the ApiResponseListener and ObjectCallback set up below.
        if (mapWidgetType.containsKey(WidgetType.EVENTS)) {
            val normalizedPatientId = this.olItem?.getPatientId()!!.toInt()

            val patientDeviceEventsRequestDTO =
                PatientDeviceEventsRequestDTO(normalizedPatientId)

            patientDeviceEventsRequestDTO.setDateInterval(fromDate, toDate)

            val onlineModule = olActivity?.olModule
            val apiService = onlineModule?.apiService
            if (apiService != null) {
                val language = onlineModule.getQuareriaLanguage()
                // If the api service has no module, nothing is requested and nothing is reported.
                if (apiService.olModule == null) {
                    Logger2.verbose(apiService.logTag, "getPatientDeviceEvents: IOLApiListener is null")
                } else {
                    val httpClient = apiService.httpClient
                    if (httpClient != null) {
                        // The URL is the versioned patientDeviceEvents path with the patient id,
                        // followed by the language and then the DTO's parameters, each joined with
                        // '&'.
                        val url = String.format("%s&%s",
                            String.format("%s&language=%s",
                                String.format("/api/%s/online/patientDeviceEvents/%s?", apiService.apiVersion, normalizedPatientId),
                                language),
                            patientDeviceEventsRequestDTO.getParameters(true))
                        Logger2.debug(apiService.logTag, String.format("getPatientDeviceEvents: requesting url %s", url))
                        val callback = ApiResponseListener(apiService, 1)
                        val requestHandler = ObjectCallback(Array<PatientDeviceEventDTO>::class.java, 2)
                        requestHandler.handler = callback
                        httpClient.get(url, requestHandler)
                    } else {
                        // Without an HTTP client the module is told at once, through a CodedError
                        // with code 500 and no events.
                        Logger2.warn(apiService.logTag, "getPatientDeviceEvents: _httpClient is null")
                        apiService.olModule?.onPatientDeviceEventsResponse(null, CodedError("Http not configured", 500, null))
                    }
                }
            }
        }

        // Custom query widgets request rows by query id, using dataSource 2.
        if (mapWidgetType.containsKey(WidgetType.CHART_CUSTOM_QUERY)) {
            val queryIdsArray = ArrayList<ParameterDTO>()

            if (queryIds.isEmpty()) {
                Logger2.warn(logTag, "getQueryIds: WARN: no pageParameters data!")
            } else {
                // Every widget here is cast to ChartWidgetConfig, so any other filter makes the
                // cast throw. For QUERY sources, each listed query id picks the matching DTOs from
                // queryIds, adding each one once as decided by AppUtils.containsObjectKey.
                for (widget in widgets) {
                    val configuration = widget.patientFilter as ChartWidgetConfig
                    if (configuration.dataSource === QueryType.QUERY) {
                        for (queryId in configuration.dataSources as ArrayList<Number>) {
                            val queryIdValue = queryId.toInt()
                            for (parameterDto in queryIds) {
                                Logger2.verbose(logTag, String.format("getQueryIds: queryID=%d, parameterDTO=%s", queryIdValue, parameterDto
                                ))
                                if (parameterDto.queryID == queryIdValue) {
                                    if (!AppUtils.containsObjectKey(queryIdsArray, parameterDto
                                        )) {
                                        queryIdsArray.add(parameterDto)
                                    } else {
                                        SavedStateHelpers.logDebug("getQueryIds: DEBUG: already in list: %s", 1, logTag, arrayOf<Any?>(parameterDto))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The expected count is raised only for a non-empty list, while the request below is
            // sent either way.
            if (queryIdsArray.size > 0) {
                val rowsRepository = olActivity!!.olModule!!.patientDataAsRowsRep
                rowsRepository.clear(rowsRepository.expected + 1)
            }

            val normalizedPatientId = this.olItem?.getPatientId()!!.toInt()

            val request = PatientDataRowRequestDTO()

            SavedStateHelpers.logInfo(
                "fetchPatientData: patient=%d@%s, widgets=%d, dataQueryIds=%d, timeInterval=%d, indexPage=%d, fromDate=%s, toDate=%s", 8, logTag,
                arrayOf<Any?>(normalizedPatientId, olItem?.getPatientCode(), widgets.size, queryIdsArray.size, timeInterval, pageIndex, fromDate, toDate))

            request.patientID = normalizedPatientId
            request.setDateInterval(fromDate, toDate)
            request.dataSource = 2
            if (request.parameters == null) {
                request.parameters = Array(queryIdsArray.size) { ParameterDTO() }
            }

            queryIdsArray.toArray(request.parameters)

            olActivity?.requestPatientDataAsRow(request)
        }
    }
}
