/*
 * Shows a patient's laboratory results for a chosen time range, either as a grid or as a list that
 * pages through one timestamp at a time. onCreateView wires the views and sets the default range
 * (a stored day count times 24 hours back from the fragment's creation time), then requests the
 * page widgets when the service is active. onPatientDataLoaded keeps the non-excluded widgets and
 * calls fetchPatientData, which builds a lab request from the first LABORATORY widget's query and
 * posts it. onGetPatientLabData stores that query and the returned rows in gridData, which backs
 * both the grid adapter and showDataAsList. currentPage must be set before onCreateView, and the
 * lateinit views exist only after it.
 */
package app.online.ui

import app.callbacks3.ClickAction
import app.ui.listeners.DateRangePicker
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.savedstate.SavedStateHelpers

import com.google.android.material.datepicker.PatientHeader
import com.google.android.material.tabs.TabLayout
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import app.diary.model.ParameterizedQuery
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ParameterDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientLabDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientLabDataRequestDTO
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import com.dorsaza.commonlib.exception.CodedError

import app.archive.Logger2
import app.callbacks.ObjectCallback
import app.carousel.TaskRunnable
import app.collections.ViewUtils
import app.diary.model.DomainItem
import app.diary.model.ParameterConfiguration
import app.diary.model.ParameterConfig
import app.diary.model.TimedValue
import app.diary.model.WidgetPatientData
import app.diary.model.WidgetType
import app.error.ErrorInfo
import app.velrarel.LabelItem
import app.velrarel.VelraRel
import app.velrarel.SearchInfo
import app.velrarel.TimestampKey
import app.chart.DispatchListener
import app.motion.MotionUtils
import app.ui.util2.DateUtils2
import app.vitalsigns.dataset.TabSelectionListener
import app.callbacks3.UiCallback
import app.online.pages.ApiResponseListener
import adapter.DateAdapter
import adapter.GridAdapter2
import adapter.PointGridAdapter
import common.PreferenceStore
import identity.ui.ItemSelectListener
import app.share.ShareDialog
import common.ToastUtils
import app.util3.AppUtils

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

open class LaboratoryPageFragment : IndicationsFragment() {

    val logTag = LaboratoryPageFragment::class.java.simpleName

    /**
     * Read in onCreateView for the page label, icon and page id, so it must be assigned before the
     * view is created or the lateinit access throws.
     */
    lateinit var currentPage : DomainItem
    /**
     * Page widgets that passed AppUtils.isWidgetExcluded; an empty list makes fetchPatientData
     * return early and makes the retry button request the widgets again.
     */
    val widgets = ArrayList<WidgetPatientData>()
    lateinit var tabLayout : TabLayout
    lateinit var valuesRecyclerView: RecyclerView
    lateinit var valuesAdapter: PointGridAdapter
    lateinit var layoutManager : LinearLayoutManager
    lateinit var viewEmptyState : View
    lateinit var loaderView : View
    lateinit var footerViewContainer : View
    lateinit var timezoneChangeViewContainer : View
    lateinit var timezoneChangeImageAlert1 : ImageView
    lateinit var timezoneChangeImageAlert2 : ImageView
    lateinit var filterActiveInfoContainer : View
    lateinit var filterActiveInfoText : TextView
    lateinit var pageIconLeft : ImageView
    lateinit var pageIconRight : ImageView
    lateinit var viewSeparator : View
    lateinit var titleText : TextView
    lateinit var mainListView : View
    var footerLayout : LinearLayout? = null
    /** Holds the grid's parameter label rows, beside the value columns. */
    var labelsContainer : LinearLayout? = null
    lateinit var listHeadersTime: RecyclerView
    lateinit var headersTimeAdapter : DateAdapter
    /**
     * The same list instance is handed to headersTimeAdapter, so changes to it appear after that
     * adapter is notified, as onTick does.
     */
    val timeHeaders = ArrayList<TimestampKey>()
    lateinit var headersLayoutManager : LinearLayoutManager
    /**
     * One instance shared with the grid adapter (assigned in onCreateView) and read by
     * showDataAsList, so data set here reaches both views without reassigning anything.
     */
    val gridData = VelraRel()
    var shareDialog : ShareDialog? = null
    var bitmap : Bitmap? = null
    /**
     * Passed to gridData.setLabelFilter by renderizeGrid and logged when the list mode finds no
     * data.
     */
    val searchKey = SearchInfo()
    /**
     * Only its size is read here, in the fetchPatientData log line.
     */
    val paramIds = HashSet<Any>()
    lateinit var txtWidgetName: TextView
    lateinit var viewGrid_container: View
    lateinit var viewList_container: View
    lateinit var listmode_RecyclerView : RecyclerView
    lateinit var listModeAdapter : GridAdapter2
    /**
     * Both start as the fragment's creation time; onCreateView moves startDate back by
     * timeRangeHours, and a date-picker selection replaces both before each request.
     */
    var startDate = Date()
    var endDate = Date()
    lateinit var buttonNext : View
    lateinit var buttonPrev : View
    lateinit var buttonRefresh : View
    lateinit var buttonShare : View
    lateinit var timerangeInfoView1 : TextView
    lateinit var timerangeInfoView2 : TextView
    /**
     * Length of the default range in hours, filled in onCreateView from the stored day count times
     * 24.
     */
    var timeRangeHours = 0
    /**
     * Switched to UTC in onCreateView and used there to subtract timeRangeHours from endDate.
     */
    val calendar: Calendar = Calendar.getInstance()
    /**
     * The same listener instance is attached to both the time-header list and the values list.
     */
    val scrollListener = SyncScrollListener(this)
    lateinit var viewPageInfo: View
    lateinit var viewRetryButton : DGMRetryButtonLayout
    var isFirstLoad = false
    var isSearchVisible = false
    lateinit var emptystate_rviewOnlineWidgets_text: TextView
    /**
     * Position in gridData's key list shown by the list mode; -1 means none chosen yet, which
     * showDataAsList turns into the last position.
     */
    var currentDataListIndex = -1
    /**
     * Holds the tab at index 1, or null when the layout has fewer than two tabs; Refresh switches
     * on its position.
     */
    var tab : TabLayout.Tab? = null

    /** True while a value dialog of this page is open. */
    var dialogShown = false


    /**
     * Hides the loader and shows the data layout
     */
    fun hideLoader() {

        Logger2.verbose(logTag, "hideLoader")
        loaderView.visibility = View.GONE
        valuesRecyclerView.visibility = View.VISIBLE
        listmode_RecyclerView.visibility = View.VISIBLE
        mainListView.visibility = View.VISIBLE
        viewEmptyState.visibility = View.GONE
        footerViewContainer.visibility = View.VISIBLE
        viewPageInfo.visibility = View.VISIBLE
        tabLayout.visibility = View.VISIBLE
        // optionsMenu can still be null before the menu is created, hence the safe calls; search
        // is offered only while the data layout is visible, mirroring showLoader.
        optionsMenu?.findItem(R.id.menuSearch)?.isVisible = true
    }

    /**
     * Handles a domain refresh
     */
    final override fun onComplete() {
        Logger2.verbose(logTag, "onDomainRefresh")
        val activity = olActivity
        // Both the activity and olItem are required, because the domain check uses olItem's item.
        if (activity != null && olItem != null) {
            // Both !! operators throw if the module or its service holder is missing, and the cast
            // throws if the "Domain" module is not a DomainModule.
            val domainModule = activity.olModule!!.serviceHolder!!.getModule("Domain") as DomainModule
            val isDomainItemInvalidated = domainModule.isDomainItemInvalidated(olItem!!.item)
            SavedStateHelpers.logInfo("onDomainRefresh: isDomainItemInvalidated=%s", 1, logTag, arrayOf<Any?>(isDomainItemInvalidated))
            if (isDomainItemInvalidated) {
                // runOnUiThread runs the runnable on the main thread, immediately if this is
                // already the main thread, otherwise by posting it.
                val function = PreferenceStore(6, this)
                olActivity!!.runOnUiThread(function)
            }
        }
    }

    /**
     * Render grid
     */
    fun renderizeGrid() {
        Logger2.verbose(logTag, "renderizeGrid")
        showLoader()
        // showLoader hides viewPageInfo, so it is shown again right away while the loader stays
        // up.
        viewPageInfo.visibility = View.VISIBLE

        // Send new search
        gridData.setLabelFilter(searchKey, UiCallback(8, this))
    }


    /**
     * Show single result information
     */
    fun showDataAsGrid() {
        Logger2.verbose(logTag, "showDataAsGrid")

        // The grid and list containers are switched as a pair so only one mode is visible at a
        // time.
        viewGrid_container.visibility = View.VISIBLE
        viewList_container.visibility = View.GONE

    }

    /**
     * Show data results as a list.
     */
    fun showDataAsList(){
        Logger2.verbose(logTag, String.format("showDataAsList: currentDataListIndex=%d", currentDataListIndex))
        // Get listItems TREEMAP
        val data = gridData.data
        // Copying the keys gives indexed access in the map's own key order; currentDataListIndex
        // and the Prev/Next buttons work on these positions.
        val tsList = ArrayList<TimestampKey>()
        tsList.addAll(data.keys)

        // With no timestamps, the empty state replaces both modes and the tabs; the no-connection
        // view is hidden so only the no-data text shows.
        if (tsList.isEmpty()) {

            SavedStateHelpers.logInfo("showDataAsList: WARN: no data! searchKey=%s", 1, logTag, arrayOf<Any?>(searchKey))
            viewEmptyState.visibility = View.VISIBLE
            // view!! throws if this runs after the fragment's view has been destroyed; the same
            // holds for every view!! below.
            view!!.findViewById<View>(R.id.vs_empty_no_connection).visibility = View.GONE
            emptystate_rviewOnlineWidgets_text.visibility = View.VISIBLE
            emptystate_rviewOnlineWidgets_text.text = getString(R.string.common__error__no_data)
            viewGrid_container.visibility = View.GONE
            viewList_container.visibility = View.GONE
            tabLayout.visibility = View.GONE
            return
        }

        buttonNext.visibility = View.VISIBLE
        buttonPrev.visibility = View.VISIBLE

        // Set current index data
        if (currentDataListIndex == -1){
            currentDataListIndex = tsList.size
        }
        if (currentDataListIndex+1 >= tsList.size){
            currentDataListIndex = tsList.size - 1
            buttonNext.visibility = View.GONE
        }
        if (currentDataListIndex-1 < 0){
            currentDataListIndex = 0
            buttonPrev.visibility = View.GONE
        }
        val ts = tsList[currentDataListIndex]

        val gridLabel = ArrayList<LabelItem>()
        val list = data[ts]!!
        if (list.isEmpty()){
            Logger2.warn(logTag, "getSingleItemLabData: WARN: list is empty")
        }else {

            // Example with offset 1 and values A and B under "Blood" and C under "Urine", in that
            // order: gridLabel becomes [Blood, A, B, Urine, C]. With offset 0, one "" entry comes
            // first and every value follows it.
            list.forEach { value ->
                val pQuery = gridData.param
                // The aggregation rule (offset) selects which label of each value is used as its group key. Rule 0
                // groups every value under an empty key, and unknown rules fall back to the
                // "INVALID_RULE_ID" key.
                val labKey = when (pQuery.offset) {
                    0 -> ""
                    1 -> value.aggregator1Text
                    2 -> value.aggregator2Text
                    3 -> value.aggregator3Text
                    else -> {
                        "INVALID_RULE_ID"
                    }
                }
                // add key
                val array = ArrayList<LabelItem>()
                gridLabel.forEach {
                    if (it.label.equals(labKey, ignoreCase = false)) array.add(it)
                }
                if (array.isEmpty()){
                    gridLabel.add(LabelItem(labKey))
                }
                // add data
                gridLabel.add(LabelItem(value))
            }
            SavedStateHelpers.logInfo("getSingleItemLabData: mapKey=%s, items found: %d", 2, logTag, arrayOf<Any?>(ts, gridLabel.size))
        }

        // Collect labels having an alarmed value at this timestamp
        val alarmedPoints = ArrayList<LabelItem>()
        val tsTime = ts.timestamp
        // Key entries are skipped because only value entries carry a source with data points.
        gridLabel.forEach { labelItem ->
            if (!labelItem.header) {
                val values = labelItem.source!!.dataPoints
                val allRegisters = ArrayList<TimedValue>()
                values.forEach {
                    if (it.timestamp == tsTime && it.isAlarm){
                        allRegisters.add(it)
                    }
                }
                // A label counts once however many of its points are alarmed at this exact
                // timestamp.
                if (allRegisters.size > 0) {
                    alarmedPoints.add(labelItem)
                }
            }
        }

        SavedStateHelpers.logInfo("showDataAsList: index=%d, tsList.size=%d, ts=%s, alarmedDatapoints=%d, gridLabel(%d)=%s",
            6, logTag, arrayOf<Any?>(currentDataListIndex, tsList.size, ts, alarmedPoints.size, gridLabel.size, gridLabel))

        emptystate_rviewOnlineWidgets_text.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
        viewGrid_container.visibility = View.GONE
        viewList_container.visibility = View.VISIBLE
        tabLayout.visibility = View.VISIBLE

        // Reuses the widget name that onGetPatientLabData wrote into the grid title.
        view!!.findViewById<TextView>(R.id.txtListWidgetName).text = txtWidgetName.text

        val tvLabelCount = view!!.findViewById<TextView>(R.id.tvLabelCount)
        // findViewById may return null for this id, so the count is written only when the view
        // exists.
        tvLabelCount?.let {
            it.visibility = View.VISIBLE
            ViewUtils.setFormattedText(arrayOf<Any?>(alarmedPoints.size), 1, "%d", it)
        }

        // The raw millisecond value is replaced two lines below by the formatted local date.
        view!!.findViewById<TextView>(R.id.tvDate).text = tsTime.toString()
        val myTimeZone = MotionUtils.getTimeZoneOffset(tsTime)
        // Adding the zone offset and formatting in UTC shows local clock time: 12:00 UTC with a
        // two-hour offset (7,200,000 ms) becomes a Date at 14:00 UTC, printed as 14:00.
        val newDate = Date(myTimeZone + tsTime)
        val format = String.format("%s %s", DateUtils2.getLocalDatePattern(context), DateUtils2.getLocalTimePattern(context))
        view!!.findViewById<TextView>(R.id.tvDate).text = String.format("%s", DateUtils2.formatUtc(newDate, format))

        // Prepare gridData and dataPoint to send to adapter
        val datapoints = ArrayList<TimedValue>()
        val itemsLabel = ArrayList<LabelItem>()
        val tsIndex = ts.index
        // Builds two lists kept the same length so that each label lines up with its data point in
        // the adapter.
        gridLabel.forEach {
            SavedStateHelpers.logInfo("showDataAsList: label=%s, objKey=%s", 2, logTag, arrayOf<Any?>(it, it.subtitle))
            if (it.header) {
                // A placeholder point at time 0 keeps key entries aligned with their labels.
                datapoints.add(TimedValue(0L))
                itemsLabel.add(it)
            }else {
                val timedvaluesList = gridData.getDatapointsByTimestamp(tsTime, tsIndex, it.subtitle)
                // Each value label must resolve to exactly one point for this timestamp and index;
                // zero or several points end the method with a RuntimeException.
                if (timedvaluesList.size != 1) throw RuntimeException(String.format("Unexpected size '%d'!", timedvaluesList.size))
                val timedValue = timedvaluesList[0]
                // Labels whose value text is empty are dropped together with their point, so the
                // two lists stay aligned.
                if (timedValue.value.isNotEmpty()){
                    datapoints.add(timedvaluesList[0])
                    itemsLabel.add(it)
                }
            }
        }

        val adapter = listModeAdapter
        // Logged before the assignment below, so the timestamp and index shown are the adapter's
        // previous ones.
        Logger2.verbose(adapter.tag, String.format("setData: ts=%d, tsIndex=%d [%s], gridLabel(%d)=%s, dataPoints(%d)=%s",
            adapter.lastTimestamp, adapter.lastIndex, DateUtils2.formatUtc(Date(adapter.lastTimestamp), "yyyy-MM-dd HH:mm:ss"),
            itemsLabel.size, itemsLabel, datapoints.size, datapoints))
        // The adapter's lists are cleared and refilled in place, then notifyDataSetChanged redraws
        // every row.
        adapter.gridLabels.clear()
        adapter.gridLabels.addAll(itemsLabel)
        adapter.dataPoints.clear()
        adapter.dataPoints.addAll(datapoints)
        adapter.lastTimestamp = tsTime
        adapter.lastIndex = tsIndex
        listModeAdapter.notifyDataSetChanged()
    }


    final override fun onServiceBound() {
        Logger2.verbose(logTag, "onServiceBound")
    }

    /////////////////////////////////////////////////////////////////////////////
    //                              GUI events                                  //
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Show loader layout
     */
    fun showLoader(){

        Logger2.verbose(logTag, "showLoader")
        // Exact inverse of hideLoader: the loader replaces the data views, footer, page info and
        // tabs, and search is hidden.
        loaderView.visibility = View.VISIBLE
        valuesRecyclerView.visibility = View.GONE
        listmode_RecyclerView.visibility = View.GONE
        mainListView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
        footerViewContainer.visibility = View.GONE
        viewPageInfo.visibility = View.GONE
        tabLayout.visibility = View.GONE
        optionsMenu?.findItem(R.id.menuSearch)?.isVisible = false
    }

    /**
     * Updates time range info
     */
    fun updateTimeRangeInfo(){
        // StartDate
        val startDateTimezone = MotionUtils.getTimeZoneOffset(startDate.time)
        // Each end takes its own offset, so a range that crosses a daylight-saving change shifts
        // its two ends by different amounts.
        val endDateTimezone = MotionUtils.getTimeZoneOffset(endDate.time)
        val startTS = Date(startDate.time + startDateTimezone)
        val endTS = Date(endDate.time + endDateTimezone)
        val format = String.format("%s %s", DateUtils2.getLocalDatePattern(context), DateUtils2.getLocalTimePattern(context))
        ViewUtils.setFormattedText(arrayOf<Any?>(DateUtils2.formatUtc(startTS, format)), 1, "%s", timerangeInfoView1)
        ViewUtils.setFormattedText(arrayOf<Any?>(DateUtils2.formatUtc(endTS, format)), 1, "%s", timerangeInfoView2)
    }

    /**
     * Refreshes the time headers
     */
    final override fun onTick() {
        // Only the time-header list is redrawn on each tick; the value lists are not notified
        // here.
        headersTimeAdapter.notifyDataSetChanged()

    }


    /////////////////////////////////////////////////////////////////////////////////
    //                                    Overrides                                 //
    /////////////////////////////////////////////////////////////////////////////////
    final override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Search stays hidden until hideLoader shows it once data is displayed.
        menu.findItem(R.id.menuSearch)?.isVisible = false
    }



    /**
     * Create view
     */
    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        super.onCreateView(inflater, container, savedInstanceState)

        Logger2.debug(logTag, "onCreateView")
        // Inflated without attaching; the fragment framework attaches the returned view.
        val view: View = inflater.inflate(
            R.layout.f_online_laboratory_page,
            container, false
        )

        viewPageInfo = view.findViewById(R.id.viewPageInfo)

        // Pass and Tab title to the view
        val viewText = view.findViewById<TextView>(R.id.tvPageName)
        val viewIcon = view.findViewById<ImageView>(R.id.ivPageIcon)
        viewText.text = currentPage.label
        // The icon is shown only for pages that isRecognized() reports as recognized.
        if (currentPage.isRecognized()) {
            viewIcon.setImageDrawable(currentPage.getIcon(viewIcon.context))
            viewIcon.visibility = View.VISIBLE
        }else{
            viewIcon.visibility = View.GONE
        }

        // Tab layout
        tabLayout = view.findViewById(R.id.dataTabLayout)
        tabLayout.addOnTabSelectedListener(TabSelectionListener(18, this))

        // Handler() binds to the current thread's looper, so the runnable runs only after
        // onCreateView has returned.
        Handler().post(TaskRunnable(26, this))
        tabLayout.getTabAt(0)
        tab = tabLayout.getTabAt(1)

        //Empty state
        viewEmptyState = view.findViewById(R.id.emptyStatePage)
        emptystate_rviewOnlineWidgets_text = view.findViewById(R.id.emptystate_rviewOnlineWidgets_text)
        loaderView  = view.findViewById(R.id.loaderView)
        valuesRecyclerView = view.findViewById(R.id.headerRow)
        footerViewContainer = view.findViewById(R.id.bottomActions)
        timezoneChangeViewContainer = view.findViewById(R.id.actionsPanel_rlTimezoneChange)
        timezoneChangeImageAlert1 = view.findViewById(R.id.image_alert_timezone_change)
        timezoneChangeImageAlert2 = view.findViewById(R.id.image_alert_timezone_change_reverse)
        filterActiveInfoContainer = view.findViewById(R.id.filterActiveContainer)
        filterActiveInfoText = view.findViewById(R.id.filterActiveInfoText)
        pageIconLeft = view.findViewById(R.id.actionsPanel_pageLeft)
        pageIconRight = view.findViewById(R.id.actionsPanel_pageRight)
        viewSeparator = view.findViewById(R.id.actionsPanel_separator)
        titleText = view.findViewById(R.id.actionsPanel_titleText)
        mainListView = view.findViewById(R.id.main)
        txtWidgetName = view.findViewById(R.id.txtWidgetName)
        footerLayout =  view.findViewById(R.id.layoutFooterGrid)
        labelsContainer = view.findViewById(R.id.areaParamLabels)

        ///////////////////////////////////////////////// LIST MODE

        // Register list headers listener
        listHeadersTime = view.findViewById(R.id.rviewRecentActivityTabDateHeaders)
        // The adapter reads timeHeaders directly rather than a copy, as noted on that field.
        headersTimeAdapter = DateAdapter(timeHeaders)
        headersLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        listHeadersTime.layoutManager = headersLayoutManager
        ViewUtils.setupRecyclerView(listHeadersTime)
        listHeadersTime.adapter = headersTimeAdapter
        headersLayoutManager.scrollToPosition(0)
        listHeadersTime.scrollToPosition(0)
        // Registering one listener on both lists lets it see scrolls from either one.
        listHeadersTime.addOnScrollListener(scrollListener)
        valuesRecyclerView.addOnScrollListener(scrollListener)
        timerangeInfoView1 = view.findViewById(R.id.timerangeInfoView1)
        timerangeInfoView2 = view.findViewById(R.id.timerangeInfoView2)
        buttonNext = view.findViewById(R.id.buttonNext)
        buttonPrev = view.findViewById(R.id.buttonPrev)
        buttonRefresh = view.findViewById(R.id.buttonRefresh)
        buttonShare = view.findViewById(R.id.buttonShare)

        // Open next date
        buttonNext.setOnClickListener {
            // Steps the index down by one when it is above 0; showDataAsList then clamps it and
            // updates the buttons.
            if (currentDataListIndex-1 > -1){
                currentDataListIndex--
                showDataAsList()
            }
        }

        // Open prev. date
        buttonPrev.setOnClickListener {
            // The key list is rebuilt on each click so the bound check uses gridData's current
            // number of timestamps.
            val tsList = ArrayList<TimestampKey>()
            tsList.addAll(gridData.data.keys)
            // Steps the index up by one only while it stays below the last position.
            if (currentDataListIndex+1 < tsList.size){
                currentDataListIndex++
                showDataAsList()
            }
        }

        // Refresh
        buttonRefresh.setOnClickListener {
            // Position 0 redraws the grid from gridData with the search filter; position 1
            // requests the data from the server again; a null tab does nothing.
            when (tab?.position){
                0 -> {
                    showLoader()
                    renderizeGrid()
                }
                1 -> {
                    showLoader()
                    fetchPatientData()
                }
            }
        }


        view.findViewById<View>(R.id.layoutTimerangeInput)?.setOnClickListener {

            Logger2.debug(logTag, "layoutTimerangeInputClick")
            val modalData = DateRangePicker()
            // The picker opens on the current range in epoch milliseconds.
            modalData.show(requireActivity(), Pair(startDate.time, endDate.time), object : ClickAction {

                override fun onSelection(selection: androidx.core.util.Pair<Long, Long>) {
                    val startDateStr = Date(selection.first)
                    val stopDateStr = Date(selection.second)

                    Logger2.verbose(logTag, String.format("onDateOk2: startDate=%s, endDate=%s", startDateStr, stopDateStr))
                    // Both dates from the picker replace the current range before the request.
                    startDate = startDateStr
                    endDate = stopDateStr

                    showDataAsGrid()
                    showLoader()
                    fetchPatientData()

                    updateTimeRangeInfo()
                    // After 60 ms Refresh is clicked (its action depends on tab) and then the
                    // loader is hidden, even if the request started above is still pending.
                    Handler().postDelayed({
                        buttonRefresh.performClick()
                        hideLoader()
                    }, 60)
                }

                override fun onNoSelection() {
                }
            })
        }

        // Both areas forward their clicks to the spinner so it opens from a larger touch target.
        view.findViewById<View>(R.id.layoutSpinner1)?.setOnClickListener { view.findViewById<View>(R.id.spinner1)?.performClick() }
        view.findViewById<View>(R.id.contentAbove)?.setOnClickListener { view.findViewById<View>(R.id.spinner1)?.performClick() }

        //Handle visibility of buttonShare
        buttonShare.visibility = if (olActivity!!.olModule!!.getShareMode() == 0) View.GONE else View.VISIBLE

        //Set share button listener
        buttonShare.setOnClickListener {
            shareDialog = ShareDialog(requireActivity())
            shareDialog?.show()
        }

        // Patient header and clinical log
        if (olItem != null) {
            // The header is built only when a patient item exists; its mode depends on whether the
            // service is anonymized.
            patientView = PatientHeader(view)
            val service = olActivity?.serviceHelper?.service
            // service!! throws when there is no activity, service helper or service.
            if (service!!.isAnonymized()) {
                patientView?.showItem(olItem?.item, olActivity?.serviceHelper?.service!!.isAnonymized())
            } else {
                patientView?.showPatient(context, olActivity?.patientFormat, olItem)
            }
            // Logs a clinical event carrying the patient code; patient!! throws if the item has no
            // patient.
            DGMClinicalLogHelper.sendClinicalEvent(
                olActivity?.olModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_ONLINE_WIDGETS,
                String.format("patient code: %s", olItem?.item?.patient!!.codeText)
            )
        }

        Logger2.verbose(logTag, "setSpinnerIntervals")

        // Set spinner events
        val spinner = view.findViewById<Spinner>(R.id.spinner1) as Spinner
        ToastUtils.applySpinnerStyle(spinner)
        // Reads the stored range in days from the SharedPreferences behind localSettings,
        // defaulting to 14; the cast throws if target is not SharedPreferences.
        val timeRange = olActivity?.olModule?.localSettings?.let { (it.target as SharedPreferences).getInt("LaboratoryDataTimeRange", 14) } ?: 14

        // Set result amount
        val spinnerArray = ArrayList<String>()
        // The spinner has a single entry showing the range in hours, e.g. the default 14 days
        // gives "336" followed by the hours string.
        spinnerArray.addAll(arrayOf(String.format("%d %s", timeRange * 24, getString(R.string.delete_diary__hours))))

        // Set array
        val spinnerArrayAdapter = ArrayAdapter(activity!!.applicationContext, R.layout.view_spinner_item, spinnerArray)
        spinnerArrayAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_item)
        spinner.adapter = spinnerArrayAdapter
        spinner.setSelection(0, false)

        // On timeRange change
        spinner.onItemSelectedListener = ItemSelectListener(this, 4)
        // Same preference read again, turned into hours: 14 days gives 336.
        timeRangeHours = (olActivity?.olModule?.localSettings?.let { (it.target as SharedPreferences).getInt("LaboratoryDataTimeRange", 14) } ?: 14) * 24

        ///////////////////////////////////////////////// TABLE MODE

        // Set grid to display new information
        val myDataSet = gridData
        val gridAdapter = PointGridAdapter()
        Logger2.verbose(gridAdapter.tag, String.format("constructor: gridData=%s", myDataSet))
        // The adapter receives the fragment's own gridData instance, not a copy.
        gridAdapter.gridData = myDataSet
        valuesAdapter = gridAdapter
        // clickListener is a property initializer, so it is already set when onCreateView runs
        // even though it is declared further down.
        gridAdapter.listener = clickListener
        layoutManager =  LinearLayoutManager(activity).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        layoutManager.isAutoMeasureEnabled = true
        valuesRecyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(valuesRecyclerView)
        valuesRecyclerView.setHasFixedSize(false)
        valuesRecyclerView.adapter = valuesAdapter
        (valuesRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        valuesRecyclerView.itemAnimator = null

        ///////////////////////////////////////////////// LIST MODE

        // Register list mode
        listmode_RecyclerView = view.findViewById(R.id.recyclerLogs)
        val layoutManagerLogs =  LinearLayoutManager(activity)
        layoutManagerLogs.orientation = LinearLayoutManager.VERTICAL
        layoutManagerLogs.isAutoMeasureEnabled = true
        listmode_RecyclerView.layoutManager = layoutManagerLogs
        listmode_RecyclerView.itemAnimator = null
        listmode_RecyclerView.setHasFixedSize(false)
        listModeAdapter = GridAdapter2()
        // Both modes share one click listener, so value taps behave the same in grid and list.
        listModeAdapter.clickListener = clickListener
        listmode_RecyclerView.adapter = listModeAdapter

        viewGrid_container = view.findViewById(R.id.singleItemLayout)
        viewList_container = view.findViewById(R.id.viewgridItemLayout)

        // Set Initial startDate / endDate
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        // Example: with a creation time of 12:00 UTC on some day and 336 hours, startDate becomes
        // 12:00 UTC fourteen days earlier.
        calendar.time = endDate
        calendar.add(Calendar.HOUR_OF_DAY, (timeRangeHours * -1))
        val startDateCalendar = calendar.time
        startDate = startDateCalendar
        updateTimeRangeInfo()

        // Custom empty state
        val layoutEmptyState = viewEmptyState.findViewById<DGMRetryButtonLayout>(R.id.emptyState)
        viewRetryButton = layoutEmptyState
        layoutEmptyState.setOnClickListener {
            // Without widgets the retry re-requests the page widgets; with widgets it only reloads
            // their data.
            if (widgets.isEmpty()){
                olActivity?.requestPageWidgets(currentPage.pageId)
                showLoader()
            }else{
                fetchPatientData()
            }
        }

        // Load the page widgets when online
        if (olActivity?.isServiceActive() == true) {
            val activity = olActivity
            if (activity != null) {
                showLoader()
                activity.requestPageWidgets(currentPage.pageId)
            }
        }

        val config = MotionUtils.getChartManager(context)
        // The chart theme follows the module's default theme only when a chart manager exists.
        if (config != null) {
            val olModule = olActivity!!.olModule!!
            val theme = olModule.localSettings?.getDefaultTheme()
            config.theme = ParameterConfiguration.fromName(theme)
        }
        SavedStateHelpers.logInfo("onCreate: chart theme set to '%s'", 1, logTag, arrayOf<Any?>(MotionUtils.getChartManager(context)?.theme))

        return view
    }

    /**
     * Set menu action
     * @param item
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuSearch) {
            Logger2.debug(logTag, "onOptionsItemSelected::openSearch")
            Logger2.verbose(logTag, String.format("handleSearchBox: isVisible=%s", isSearchVisible))
            val searchView = view!!.findViewById<View>(R.id.lytContrainerEditTextBox)
            // The search box is only opened here; isSearchVisible stays true afterwards, so later
            // taps do nothing.
            if (!isSearchVisible) {
                isSearchVisible = true
                ToastUtils.showSearchView(searchView)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    final override fun onProgress2(progress: Int) {
    }

    /**
     * Set detail callback
     */
    val clickListener = DispatchListener(15, this)

    /**
     * Load data from server
     */
    fun fetchPatientData() {
        // Without widgets there is no query to build, so nothing is requested and the loader state
        // is left as it is.
        if (widgets.isEmpty()){
            Logger2.warn(logTag, "fetchPatientData: WARN: no widgets in this page")
            return
        }

        Logger2.verbose(logTag, String.format("fetchPatientData: paramsIds=%d", paramIds.size))
        val mapWidgetType = HashMap<WidgetType?, Int>()

        // Count widgets per type
        widgets.forEach {
            if (mapWidgetType.containsKey(it.widgetType)){
                mapWidgetType[it.widgetType] = mapWidgetType[it.widgetType]!! + 1
            }else{
                mapWidgetType[it.widgetType] = 1
            }
        }
        SavedStateHelpers.logInfo("fetchPatientData: mapWidgetType=%s", 1, logTag, arrayOf<Any?>(mapWidgetType))
        if (olActivity == null) {
            Logger2.warn(logTag, "fetchPatientData: WARN: no activity")
            return
        }

        // Hide timezone panel
        timezoneChangeViewContainer.visibility = View.GONE
        showLoader()

        val config = MotionUtils.getChartManager(context)
        if (config != null) {
            // The chart manager's label is set to the refreshing-data text while loading.
            val getString = context!!.getString(R.string.rest__spinner__refreshing_data)
            config.label = String.format(getString)
        }

        val applicationContext = olActivity!!.applicationContext
        val rangeStart = startDate.time.toFloat()
        val rangeEnd = endDate.time.toFloat()
        // The chart manager gets the same range as the request, converted to Float.
        MotionUtils.getChartManager(applicationContext)?.setDataTimeRange(rangeStart, rangeEnd)

        // Get widget containing laboratory configuration
        if (mapWidgetType.containsKey(WidgetType.LABORATORY)){
            // Only the first LABORATORY widget configures the request; on failure a toast is shown
            // and the page is left through the back dispatcher.
            val widget: WidgetPatientData = try {
                widgets.first { it.widgetType == WidgetType.LABORATORY }
            } catch (e: Exception){
                ViewUtils.logMessage("fetchPatientData:: ERR: message ", e.message, logTag)
                olActivity?.let { ToastUtils.showToast(it, getString(R.string.incorrect_laboratory_configuration)) }
                olActivity?.onBackPressedDispatcher?.onBackPressed()
                return
            }

            // Get laboratory configuration
            val query = widget.patientFilter as ParameterizedQuery
            // olItem!! throws when there is no patient item.
            val pid = olItem?.getPatientId()!!.toInt()
            // A dataSource that is not a Number becomes -1.
            val dmID = (query.dataSource as? Number)?.toInt() ?: -1
            val onlyLast = query.maxResults
            // Only ParameterDTO entries from parameters and only Int entries from sortFields are
            // sent; other element types are dropped.
            val keys = query.parameters.filterIsInstance<ParameterDTO>().toTypedArray()
            val keyName = query.filter
            val parameterIds = query.sortFields.filterIsInstance<Int>().toTypedArray()
            val patientLabDataRequestDTO = PatientLabDataRequestDTO(pid, dmID, onlyLast , keys, keyName, parameterIds)
            // The request carries the current startDate and endDate, so a picker selection must
            // replace them first.
            patientLabDataRequestDTO.setDateInterval(this.startDate, this.endDate)

            // Request the laboratory rows
            val olModule = olActivity?.olModule
            val apiClient = olModule?.apiService
            // When apiService is null no request is sent and the loader shown above stays visible.
            if (apiClient != null) {
                val language = olModule.getQuareriaLanguage()
                if (apiClient.olModule == null) {
                    Logger2.verbose(apiClient.logTag, "getPatientLaboratoryData: IOLApiListener is null")
                    return
                }
                val httpClient = apiClient.httpClient
                if (httpClient != null) {
                    // With an apiVersion of V and a language of L, the URL is
                    // "/api/V/online/patientLabAsRows/?&Language=L".
                    val url = String.format("%s&Language=%s",
                        String.format("/api/%s/online/patientLabAsRows/?", apiClient.apiVersion), language)
                    Logger2.debug(apiClient.logTag, String.format("getPatientLaboratoryData: requesting url %s", url))
                    val responseListener = ApiResponseListener(apiClient, 6)
                    // The response is parsed as PatientLabDataDTO and handed to a listener bound
                    // to the API client.
                    val responseHandler = ObjectCallback(PatientLabDataDTO::class.java, 2)
                    responseHandler.handler = responseListener
                    httpClient.post(url, patientLabDataRequestDTO, responseHandler)
                    // Returns right after posting; the response is handled asynchronously.
                    return
                }
                Logger2.warn(apiClient.logTag, "getPatientLaboratoryData: _httpClient is null")
                // Without an HTTP client a coded error with code 500 is reported through
                // onPatientLabDataResponse instead.
                apiClient.olModule?.onPatientLabDataResponse(null, CodedError("Http not configured", 500, null))
            }
        } else {
            // A page with widgets but none of type LABORATORY is treated as misconfigured: toast
            // and back.
            hideLoader()
            olActivity?.let { ToastUtils.showToast(it, getString(R.string.incorrect_laboratory_configuration)) }
            olActivity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Handles the loaded page widgets and requests their data when there are any
     */
    final override fun onPatientDataLoaded(result: ErrorInfo?, pageWidgetsArg: ArrayList<*>?) {
        @Suppress("UNCHECKED_CAST")
        val pageWidgets = pageWidgetsArg as ArrayList<*>

        val widgetList = pageWidgets as ArrayList<WidgetPatientData>
        val infoString = String.format("onGetPageWidgets: error=%s, widgets=%d", result, widgetList.size)
        Logger2.verbose(logTag, infoString)
        if (result == null) {
            if (widgetList.size == 0) hideLoader()
            SavedStateHelpers.logInfo("updateWidgetsList: %s", 1, logTag, arrayOf<Any?>(widgetList))

            // widgets is replaced, not appended to; excluded widgets are left out. Example: 3
            // loaded with 1 excluded leaves 2 and logs the debug line.
            widgets.clear()
            widgetList.forEach { w ->
                if (!AppUtils.isWidgetExcluded(w)) widgets.add(w)
            }
            if (widgetList.size > widgets.size) Logger2.debug(logTag, "updateWidgetsList: DEBUG: some items have been filtered")

            // Notify data set
            valuesAdapter.notifyDataSetChanged()

            SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(widgets.size, widgets), 2, Locale.getDefault(), "updateWidgetsList: widgets=%d, %s", logTag)


            if (widgets.size > 0){
                // INVISIBLE keeps the empty-state layout's space while fetchPatientData shows the
                // loader.
                viewEmptyState.visibility = View.INVISIBLE

                // Get widgets data
                fetchPatientData()
            }else{
                // Show empty page
                hideLoader()
                viewEmptyState.visibility = View.VISIBLE
            }

        }else{
            // Hide loader
            hideLoader()

            // Show error message (server | authentication)
            val errorMsg = result.formatMessage()
            val errorCode = result.code
            // 401 and 403 go to an activity alert; every other error shows the retry layout with
            // the message and clears the no-data text.
            if (errorCode != 401 && errorCode != 403) {

                // Set error msg
                viewRetryButton.setErrorMsg(errorMsg)
                valuesRecyclerView.visibility = View.GONE
                viewEmptyState.visibility = View.VISIBLE

                emptystate_rviewOnlineWidgets_text.text = ""

            }else{
                val activity = olActivity
                if (activity != null) {
                    activity.showAlert(errorMsg)
                }
            }
        }
    }

    final override fun onGetPatientLabData(
        result: ErrorInfo?,
        patientLabRowsArg: ArrayList<*>?
    ) {
        @Suppress("UNCHECKED_CAST")
        val patientLabRows = (patientLabRowsArg ?: ArrayList<ParameterConfig>()) as ArrayList<ParameterConfig>

        super.onGetPatientLabData(result, patientLabRows)
        val widgetList = widgets
        Logger2.verbose(logTag, String.format("onGetPatientLabData: error=%s, patientLabRows: %d, widgets: %d", result, patientLabRows.size, widgetList.size))

        if (result == null) {
            // Check if returned values
            if (patientLabRows.isEmpty()) {
                Logger2.warn(logTag, "onGetPatientLabData: WARN: no data returned")
                hideLoader()

                // Set visibilties
                valuesRecyclerView.visibility = View.GONE
                viewGrid_container.visibility = View.GONE
                viewList_container.visibility = View.GONE
                tabLayout.visibility = View.GONE
                viewEmptyState.visibility = View.VISIBLE
                view!!.findViewById<View>(R.id.vs_empty_no_connection).visibility = View.GONE
                emptystate_rviewOnlineWidgets_text.visibility = View.VISIBLE
                emptystate_rviewOnlineWidgets_text.text = getString(R.string.common__error__no_data)
                val menuItem = optionsMenu?.findItem(R.id.menuSearch)

                if (menuItem != null) menuItem.isVisible = false

            }else {

                // Get only laboratory type. Only add 1
                val labWidgets = ArrayList<WidgetPatientData>()
                var filter: List<WidgetPatientData> = labWidgets
                widgetList.forEach {
                    // Only LABORATORY widgets can describe lab rows; if several exist only the
                    // first is used and a warning is logged.
                    if (it.widgetType == WidgetType.LABORATORY) {
                        labWidgets.add(it)
                    }
                }
                if (labWidgets.size > 1) {
                    SavedStateHelpers.logWarn("onGetPatientLabData: WARN: found %d laboratory widgets while 1 expected!", 1, logTag, arrayOf<Any?>(labWidgets.size))
                    filter = labWidgets.subList(0,1)
                }

                // Go through each widget
                filter.forEach {
                    // Sets the grid title, which showDataAsList later copies to the list title.
                    ViewUtils.setFormattedText(arrayOf<Any?>(it.label), 1, "%s", txtWidgetName)
                    val parameterizedQuery = it.patientFilter as ParameterizedQuery

                    // Fill micro grid with data
                    // The configuration must be set before setData, because showDataAsList later
                    // casts it to ParameterizedQuery to read its aggregation rule.
                    gridData.param = parameterizedQuery
                    gridData.setPatientLabData(patientLabRows, UiCallback(8, this))
                }
            }
        } else {

            // Hide loader
            Logger2.warn(logTag, String.format("onGetPatientLabData: WARN: error=%s", result.formatMessage()))
            hideLoader()
            // 401 and 403 only raise an alert; any other error hides both modes, the tabs and page
            // info, and shows the retry layout with the message.
            if (result.code != 401 && result.code != 403) {

                // Set visibilties
                valuesRecyclerView.visibility = View.GONE
                viewGrid_container.visibility = View.GONE
                viewList_container.visibility = View.GONE
                viewRetryButton.setErrorMsg(result.formatMessage())
                viewEmptyState.visibility = View.VISIBLE
                optionsMenu?.findItem(R.id.menuSearch)?.isVisible = false
                tabLayout.visibility = View.GONE
                viewPageInfo.visibility = View.GONE

            } else {
                olActivity?.showAlert(result.formatMessage())
            }
        }
    }
}
