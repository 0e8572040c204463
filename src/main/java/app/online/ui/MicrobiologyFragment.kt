/*
 * Shows one patient's microbiology results as a horizontally scrolled grid for a time window, with
 * a separate horizontal list of timestamp headers above it. onCreateView builds the views and sets
 * the window: it ends at creation time and starts the stored number of days earlier (14 by
 * default). If the service is active, it then asks the activity for the page's widgets.
 * onPatientDataLoaded keeps the widgets that are not excluded and calls fetchPatientData, which
 * posts the microbiology request. onGetPatientMicroData loads the returned rows into the shared
 * gridData and processes them on a background thread, and renderGrid reprocesses gridData when the
 * label filter changes. showLoader and hideLoader switch between the loader and the content.
 */
package app.online.ui

import app.velrarel.TimestampKey
import android.content.Context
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

import app.access.BarcodeCallbackHandler
import app.archive.Logger2
import app.callbacks.ObjectCallback
import app.cdss.DispatchTask
import app.chart.DispatchListener
import app.collections.ViewUtils
import app.common.Bed as TaskHandler
import app.common.CallbackHandler as TaskResult
import app.diary.model.DomainItem
import app.diary.model.RequestFilter
import app.diary.model.ParameterConfiguration
import app.diary.model.WidgetPatientData
import app.diary.model.WidgetType
import app.error.ErrorInfo
import app.velrarel.GridSearchInfo
import app.velrarel.OnlineChartRequest
import app.motion.MotionUtils
import app.online.dialog.OlMicroDetailsDialog
import app.online.pages.ApiResponseListener
import app.share.ShareDialog
import common.ToastUtils
import app.ui.util2.DateUtils2
import app.util3.AppUtils
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.CallbackRouter
import app.vitals.datasets.DelegatingCallback
import adapter.DateAdapter
import adapter.TimestampGridAdapter
import core.DomainItemContainer
import identity.ui.ItemSelectListener
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDataRequestDTO
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import com.dorsaza.commonlib.exception.CodedError

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Screen for one page (currentPage) of a patient's online data. currentPage must be assigned
 * before the view is created, because onCreateView reads it at once.
 */
class MicrobiologyFragment : IndicationsFragment() {
    val logTag = MicrobiologyFragment::class.java.simpleName

    lateinit var viewPageInfo: View
    lateinit var txtSubtitle: TextView
    lateinit var txtWidgetName: TextView
    lateinit var buttonShare: View
    lateinit var buttonRefresh: View

    lateinit var viewEmptyState: View

    lateinit var viewEmptyContainer: View
    lateinit var loaderView: View
    lateinit var mainListView: View
    lateinit var valuesRecyclerView: RecyclerView

    lateinit var footerViewContainer: View
    lateinit var timezoneChangeViewContainer: View
    lateinit var timezoneChangeImageAlert1: ImageView
    lateinit var timezoneChangeImageAlert2: ImageView
    lateinit var filterActiveInfoContainer: View
    lateinit var filterActiveInfoText: TextView

    lateinit var timerangeInfoView1: TextView
    lateinit var timerangeInfoView2: TextView
    lateinit var viewGrid_container: View
    lateinit var listHeadersTime: RecyclerView
    lateinit var currentPage: DomainItem
    lateinit var emptystate_rviewOnlineWidgets_text: TextView
    lateinit var headersTimeAdapter: DateAdapter
    var headersLayoutManager: LinearLayoutManager? = null
    var headerContainer: LinearLayout? = null
    var shareDialog: ShareDialog? = null
    /**
     * Widgets of the current page that survive AppUtils.isWidgetExcluded. onPatientDataLoaded
     * clears and refills this list, and fetchPatientData and onGetPatientMicroData read it.
     */
    val widgets = ArrayList<WidgetPatientData>()
    /**
     * One grid model shared by the values adapter and every DispatchTask thread.
     * onGetPatientMicroData sets its url, body and tags, and renderGrid sets its labelFilter.
     */
    val gridData = OnlineChartRequest(0)
    /**
     * Backing list of headersTimeAdapter. onTick only tells the adapter to redraw it.
     */
    val headerTimes = ArrayList<TimestampKey>()
    lateinit var layoutManager: LinearLayoutManager
    lateinit var valuesAdapter: TimestampGridAdapter
    var headerBitmap: Bitmap? = null
    lateinit var viewRetryButton: DGMRetryButtonLayout

    /**
     * Blocks a second details dialog while one is open. Only onPatientMicroDetailsResponse writes
     * it in this class, and it only sets it to true.
     */
    var isDialogShown: Boolean = false
    /**
     * Working search filter. renderGrid copies it into gridData only when it differs from the copy
     * already there.
     */
    val labelFilter: GridSearchInfo = GridSearchInfo()
    /**
     * Set once the search box has been opened, so a second tap on the search action does not open
     * it again.
     */
    var isSearchVisible: Boolean = false
    /**
     * The same instance is added to both the header list and the values list, so it receives
     * scroll events from either one.
     */
    val scrollListener: MicrobiologyScrollListener = MicrobiologyScrollListener(this)
    /**
     * Both dates start at the moment the fragment is constructed. endDate keeps that value in this
     * class, and onCreateView moves startDate back by timeRangeHours.
     */
    var startDate: Date = Date()
    var endDate: Date = Date()
    /**
     * Reused calendar. onCreateView switches it to UTC before it uses it to compute startDate.
     */
    val calendar: Calendar = Calendar.getInstance()

    /**
     * Length of the data window in hours, that is, the stored day count times 24.
     */
    var timeRangeHours: Int = 0
    val clickListener = DispatchListener(16, this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs the base class's setup first, while this method builds and returns its own layout.
        super.onCreateView(inflater, container, savedInstanceState)
        Logger2.debug(logTag, "onCreateView")
        val root = inflater.inflate(R.layout.fragment_microbiology, container, false)

        viewPageInfo = root.findViewById(R.id.viewPageInfo)
        val pageInfoLabel = root.findViewById<TextView>(R.id.pageLabel)
        val pageInfoIcon = root.findViewById<ImageView>(R.id.pageIcon)
        pageInfoLabel.text = currentPage.label
        // Unrecognized pages show only their label; the icon view is removed from the layout
        // rather than left blank.
        if (currentPage.isRecognized()) {
            val iconContext: Context = pageInfoIcon.context
            pageInfoIcon.setImageDrawable(currentPage.getIcon(iconContext))
            pageInfoIcon.visibility = View.VISIBLE
        } else {
            pageInfoIcon.visibility = View.GONE
        }

        viewEmptyState = root.findViewById(R.id.viewEmptyState)
        emptystate_rviewOnlineWidgets_text = root.findViewById<TextView>(R.id.txtError)
        loaderView = root.findViewById(R.id.loaderView)
        valuesRecyclerView = root.findViewById(R.id.chartRowsRecyclerView)
        footerViewContainer = root.findViewById(R.id.footerViewContainer)

        timezoneChangeViewContainer = root.findViewById(R.id.timezoneChangeViewContainer)
        timezoneChangeImageAlert1 = root.findViewById(R.id.timezoneAlertImageGood)
        timezoneChangeImageAlert2 = root.findViewById(R.id.timezoneAlertImageBad)
        filterActiveInfoContainer = root.findViewById(R.id.filterActiveContainer)
        filterActiveInfoText = root.findViewById(R.id.filterActiveInfoText)

        viewEmptyContainer = root.findViewById(R.id.gridEmptyContainer)
        txtSubtitle = root.findViewById(R.id.txtSubtitle)

        mainListView = root.findViewById(R.id.gridContainer)
        txtWidgetName = root.findViewById(R.id.widgetNameText)
        headerContainer = root.findViewById(R.id.chartHeaderContainer)
        listHeadersTime = root.findViewById(R.id.recyclerHeaders)
        // The adapter wraps headerTimes itself, so changes to that list appear after a notify
        // call.
        headersTimeAdapter = DateAdapter(headerTimes)
        val headersManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        headersLayoutManager = headersManager
        listHeadersTime.layoutManager = headersManager
        ViewUtils.setupRecyclerView(listHeadersTime)
        listHeadersTime.adapter = headersTimeAdapter
        // Both the layout manager and the list are set to start at the first header.
        headersLayoutManager!!.scrollToPosition(0)
        listHeadersTime.scrollToPosition(0)
        listHeadersTime.addOnScrollListener(scrollListener)
        valuesRecyclerView.addOnScrollListener(scrollListener)

        viewGrid_container = root.findViewById<View>(R.id.chartContainer2)
        timerangeInfoView1 = root.findViewById(R.id.timeRangeInfoStart)
        timerangeInfoView2 = root.findViewById(R.id.timeRangeInfoEnd)

        buttonRefresh = root.findViewById(R.id.buttonRefresh)
        buttonShare = root.findViewById(R.id.buttonShare)
        // The integer passed to each listener chooses which action that shared listener class
        // performs for this fragment.
        buttonRefresh.setOnClickListener(OnlineButtonClickListener(this, 0))
        root.findViewById<View?>(R.id.imageSearchFirst)?.setOnClickListener(OnlineButtonClickListener(this, 1))

        root.findViewById<View?>(R.id.topSearchClose)?.setOnClickListener(SearchFilterClickListener(this, root, 0))
        root.findViewById<View?>(R.id.topSearchReset)?.setOnClickListener(SearchFilterClickListener(this, root, 1))

        buttonShare.setOnClickListener(OnlineButtonClickListener(this, 2))
        // These non-null assertions throw if the fragment is not attached to an activity that has
        // an online module.
        val shareActivity = olActivity!!
        val shareModule = shareActivity.olModule!!
        val pageWidgetShareMode = shareModule.shareMode
        // A share mode of 0 hides the share button; any other value shows it.
        buttonShare.visibility = if (pageWidgetShareMode != 0) View.VISIBLE else View.GONE
        // The patient header and the clinical log event only happen when an item is present. The
        // anonymized service shows the raw item; otherwise the patient is formatted through a
        // DomainItemContainer.
        olItem?.let {
            patientView = PatientHeader(root)
            val dgmService = olActivity?.serviceHelper?.service
            // Throws if the activity has no bound service at this point.
            if (dgmService!!.isAnonymized()) {
                patientView?.showItem(
                    olItem?.item,
                    olActivity?.serviceHelper?.service!!.isAnonymized()
                )
            } else {
                patientView?.showPatient(
                    context,
                    olActivity?.patientFormat,
                    DomainItemContainer(olItem?.item)
                )
            }
            val clinicalModule = olActivity?.olModule
            // Logs that online widgets are being viewed, tagged with the patient's code text.
            DGMClinicalLogHelper.sendClinicalEvent(
                clinicalModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_ONLINE_WIDGETS,
                String.format("patient code: %s", olItem?.item?.patient!!.codeText)
            )
        }

        Logger2.verbose(logTag, "setSpinnerIntervals")
        val intervalsArray = ArrayList<String>()
        val intervalSpinner = root.findViewById<Spinner>(R.id.intervalSpinner)
        ToastUtils.applySpinnerStyle(intervalSpinner)
        // 14 days by default
        val intervalDays = olActivity?.olModule?.localSettings?.let { dispatcher ->
            val prefs = dispatcher.target as SharedPreferences?
            prefs!!.getInt("MicrobiologyDataTimeRange", 14)
        } ?: 14
        // The spinner offers one entry in hours. For example, the default 14 days becomes 336
        // hours and shows as "336" followed by the hour string.
        val intervalHours = intervalDays * 24
        intervalsArray.addAll(
            listOf(
                String.format(
                    "%d %s",
                    intervalHours,
                    getString(R.string.hour)
                )
            )
        )
        val hostActivity = getActivity()!!
        val appContext: Context = hostActivity.getApplicationContext()
        val adapter = ArrayAdapter(
            appContext, R.layout.dgm_default_spinner_item, intervalsArray
        )
        adapter.setDropDownViewResource(R.layout.dgm_spinner_dropdown_item)
        intervalSpinner.setAdapter(adapter)
        // Selects the only entry without animation. The listener is attached afterwards, on the
        // next line.
        intervalSpinner.setSelection(0, false)
        intervalSpinner.setOnItemSelectedListener(ItemSelectListener(this, 5))
        // Reads the same preference a second time to set the window length; 14 days gives
        // timeRangeHours = 336.
        val rangeDays = olActivity?.olModule?.localSettings?.let { dispatcher ->
            val prefs = dispatcher.target as SharedPreferences?
            prefs!!.getInt("MicrobiologyDataTimeRange", 14)
        } ?: 14
        timeRangeHours = rangeDays * 24

        val gridAdapter = TimestampGridAdapter()
        Logger2.verbose(gridAdapter.tag, String.format("constructor: gridData=%s", gridData))
        // The adapter takes the shared gridData, so work done on gridData by DispatchTask is what
        // the grid shows.
        gridAdapter.gridData = gridData
        valuesAdapter = gridAdapter
        gridAdapter.listener = clickListener
        layoutManager = LinearLayoutManager(getActivity())
        layoutManager.orientation = RecyclerView.HORIZONTAL
        layoutManager.setAutoMeasureEnabled(true)
        valuesRecyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(valuesRecyclerView)
        // The grid's size may change with its content, so fixed sizing is turned off.
        valuesRecyclerView.setHasFixedSize(false)
        valuesRecyclerView.adapter = valuesAdapter
        // The cast assumes the default animator is a SimpleItemAnimator, which DefaultItemAnimator
        // is. Change animations are switched off, and then the animator is removed altogether.
        val animator = valuesRecyclerView.itemAnimator
        val simpleAnimator = animator as SimpleItemAnimator
        simpleAnimator.supportsChangeAnimations = false
        valuesRecyclerView.itemAnimator = null
        // Computes startDate in UTC. With the default window, an end of day D at 10:00 UTC gives a
        // start of 10:00 UTC on day D minus 14.
        val utcTimeZone = TimeZone.getTimeZone("UTC")
        calendar.timeZone = utcTimeZone
        calendar.time = endDate
        calendar.add(Calendar.HOUR_OF_DAY, -timeRangeHours)
        startDate = calendar.time
        // Writes the start and end labels only after startDate has been computed above.
        updateTimeRangeInfo()
        // The retry button lives inside the empty-state view and must exist there, or the
        // assertion throws.
        viewRetryButton = viewEmptyState.findViewById<DGMRetryButtonLayout?>(R.id.retryButtonLayout)!!
        viewRetryButton.setOnClickListener(CallbackRouter(5, this))

        // With no active service, nothing is requested here and the loader is not shown.
        if (olActivity?.isServiceActive() == true) {
            olActivity?.let {
                showLoader()
                it.requestPageWidgets(currentPage.pageId)
            }
        }

        MotionUtils.getChartManager(context)?.apply {
            // Applies the module's default theme to the chart manager, if one exists for this
            // context.
            val theme = ParameterConfiguration.fromName(olActivity!!.olModule!!.localSettings?.getDefaultTheme())
            this.theme = theme
        }
        Logger2.verbose(
            logTag,
            String.format("onCreate: chart theme set to '%s'", MotionUtils.getChartManager(context)?.theme)
        )
        return root
    }

    /**
     * Checks whether the domain item for the shown patient has been invalidated, and if so raises
     * an alert. It does nothing unless both the activity and the item are present. The non-null
     * assertions and the DomainModule cast throw if the module setup differs.
     */
    override fun onComplete() {
        Logger2.verbose(logTag, "onDomainRefresh")
        olActivity?.let { activity ->
            olItem?.let { container ->
                val olModule = activity.olModule!!
                val domainModule = olModule.serviceHolder!!
                    .getModule("Domain") as DomainModule
                val dgmPatientEntity = container.item
                val isDomainItemInvalidated =
                    domainModule.isDomainItemInvalidated(dgmPatientEntity)
                Logger2.verbose(
                    logTag,
                    String.format(
                        "onDomainRefresh: isDomainItemInvalidated=%s",
                        isDomainItemInvalidated
                    )
                )
                if (isDomainItemInvalidated) {
                    val message = getString(R.string.digistatmobile_domain_item_invalidated_message)
                    // The alert's callback is a BarcodeCallbackHandler with code 8 bound to this
                    // fragment.
                    olActivity!!.connectionHelper
                        .showAlert(
                            message,
                            BarcodeCallbackHandler(8, this)
                        )
                }
            }
        }

    }

    override fun onServiceBound() {
        Logger2.verbose(logTag, "onServiceBound")
    }

    /**
     * Shows the content and enables the search action. It does not restore footerViewContainer,
     * which showLoader hides. optionsMenu can be null before the menu exists, so the search item
     * is looked up with a safe call.
     */
    fun hideLoader() {
        Logger2.verbose(logTag, "hideLoader")
        loaderView.setVisibility(View.GONE)
        valuesRecyclerView.setVisibility(View.VISIBLE)
        mainListView.setVisibility(View.VISIBLE)
        viewEmptyState.setVisibility(View.GONE)
        viewPageInfo.setVisibility(View.VISIBLE)

        val searchItem = optionsMenu?.findItem(R.id.action_search)
        searchItem?.setVisible(true)
    }

    /**
     * Hides the content, footer, page info and search action while a request runs.
     */
    fun showLoader() {
        Logger2.verbose(logTag, "showLoader")
        loaderView.setVisibility(View.VISIBLE)
        valuesRecyclerView.setVisibility(View.GONE)
        mainListView.setVisibility(View.GONE)
        viewEmptyState.setVisibility(View.GONE)
        footerViewContainer.setVisibility(View.GONE)
        viewPageInfo.setVisibility(View.GONE)

        val searchItem = optionsMenu?.findItem(R.id.action_search)
        searchItem?.setVisible(false)
    }

    /**
     * Periodic tick that only redraws the timestamp headers, so their text can change without new
     * data.
     */
    override fun onTick() {
        headersTimeAdapter.notifyDataSetChanged()
    }

    /**
     * Handles the microbiology rows returned for the patient. patientLabRowsArg must be non-null
     * even when error is set, because the cast runs before any check.
     */
    override fun onGetPatientMicroData(error: ErrorInfo?, patientLabRowsArg: ArrayList<*>?) {
        @Suppress("UNCHECKED_CAST")
        val patientLabRows = patientLabRowsArg as ArrayList<Any?>
        super.onGetPatientMicroData(error, patientLabRows)
        Logger2.verbose(
            logTag,
            String.format(
                "onGetPatientMicroData: error=%s, patientLabRows: %d, widgets: %d",
                error,
                patientLabRows.size,
                widgets.size
            )
        )
        // With no error and no rows, the fragment first calls hideLoader and then overrides it.
        // The grid, its bottom section and the search action end up hidden, and only the no-data
        // message shows.
        if (error == null) {
            if (patientLabRows.isEmpty()) {
                hideLoader()
                valuesRecyclerView.visibility = View.VISIBLE
                viewEmptyState.visibility = View.GONE
                updateTimezoneAlert()
                Logger2.warn(logTag, "onGetPatientMicroData: WARN: no data returned")
                valuesRecyclerView.setVisibility(View.GONE)
                viewGrid_container.setVisibility(View.GONE)
                viewEmptyState.setVisibility(View.VISIBLE)
                view!!.findViewById<View>(R.id.chartBottomSection)
                    .setVisibility(View.GONE)
                emptystate_rviewOnlineWidgets_text.visibility = View.VISIBLE
                emptystate_rviewOnlineWidgets_text.text = getString(R.string.Domain_ErrorMessageNoData)
                val searchItem = optionsMenu?.findItem(R.id.action_search)
                if (searchItem != null) {
                    searchItem.setVisible(false)
                }
            } else {
                // Only MICROBIOLOGY widgets feed the grid. For example, if two such widgets are
                // present, a warning is logged and only the first is used.
                var labWidgets: List<WidgetPatientData> = widgets.filter {
                    it.widgetType == WidgetType.MICROBIOLOGY
                }
                if (labWidgets.size > 1) {
                    Logger2.warn(
                        logTag,
                        String.format(
                            "onGetPatientMicroData: WARN: found %d laboratory widgets while 1 expected!",
                            labWidgets.size
                        )
                    )
                    labWidgets = labWidgets.subList(0, 1)
                }
                for (labWidget in labWidgets) {
                    // Shows the widget's hint as the grid title.
                    ViewUtils.setFormattedText(arrayOf(labWidget.hint), 1, "%s", txtWidgetName)
                    val microConfig = labWidget.patientFilter as RequestFilter
                    // The widget's filter is stored in gridData.url. onPatientMicroDetailsResponse
                    // later reads it back as a RequestFilter for the details dialog.
                    gridData.url = microConfig
                    val callback = CallbackHandler(7, this)
                    (gridData.body as ArrayList<*>).clear()
                    val gridTags = gridData.tags as ArrayList<Any?>
                    gridTags.clear()
                    val gridTag = gridData.logTag as String
                    if (patientLabRows.isEmpty()) {
                        Logger2.verbose(
                            gridTag,
                            "setPatientMicroData: WARN olPatientLabDataList is null or empty"
                        )
                        callback.onError2(null)
                        continue
                    }
                    Logger2.verbose(
                        gridTag,
                        String.format(
                            "setPatientMicroData: olPatientMicroDataList size: %d",
                            patientLabRows.size
                        )
                    )
                    // The rows become gridData.tags, which are the input for the background
                    // DispatchTask.
                    gridTags.addAll(patientLabRows)
                    // A no-argument Handler binds to the calling thread's Looper, which lets the
                    // task post its result back to this thread. Processing itself runs on a new
                    // Thread.
                    val handler = Handler()
                    Thread(DispatchTask(gridData, handler, 11, callback)).start()
                }

            }
        } else {
            Logger2.warn(logTag, String.format("onGetPatientMicroData: WARN: error=%s", error.formatMessage()))
            hideLoader()
            // 401 and 403 only raise the activity's alert and leave the screen as hideLoader left
            // it. Any other code shows the retry view with the error message and hides the grid,
            // search action and page info.
            when (error.code) {
                401, 403 -> {
                    olActivity?.showAlert(error.formatMessage())
                }

                else -> {
                    valuesRecyclerView.visibility = View.GONE
                    viewGrid_container.visibility = View.GONE
                    viewRetryButton.setErrorMsg(error.formatMessage())
                    viewEmptyState.visibility = View.VISIBLE

                    val searchItem = optionsMenu?.findItem(R.id.action_search)
                    if (searchItem != null) {
                        searchItem.setVisible(false)
                    }
                    viewPageInfo.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Receives a page-widget list (its log calls this onGetPageWidgets), keeps the widgets that
     * are not excluded, and fetches data if any remain. The argument must be non-null, because the
     * cast runs first.
     */
    override fun onPatientDataLoaded(error: ErrorInfo?, pageWidgetsArg: ArrayList<*>?) {
        @Suppress("UNCHECKED_CAST")
        val pageWidgets = pageWidgetsArg as ArrayList<WidgetPatientData>
        Logger2.verbose(
            logTag,
            String.format("onGetPageWidgets: error=%s, widgets=%d", error, pageWidgets.size)
        )
        if (error == null) {
            // An empty list hides the loader early. Processing still continues below, and the
            // empty branch there shows the empty state.
            if (pageWidgets.size == 0) {
                hideLoader()
            }
            Logger2.verbose(
                logTag,
                String.format("updateWidgetsList: %s", pageWidgets)
            )
            // For example, 5 page widgets with 2 excluded leave 3 here, and the size check below
            // logs that filtering happened.
            widgets.clear()
            for (widget in pageWidgets) {
                if (!AppUtils.isWidgetExcluded(widget)) {
                    widgets.add(widget)
                }
            }
            if (pageWidgets.size > widgets.size) {
                Logger2.debug(
                    logTag,
                    "updateWidgetsList: DEBUG: some items have been filtered"
                )
            }
            valuesAdapter.notifyDataSetChanged()
            Logger2.verbose(
                logTag,
                String.format(
                    Locale.getDefault(),
                    "updateWidgetsList: widgets=%d, %s",
                    widgets.size,
                    widgets
                )
            )
            if (widgets.size > 0) {
                // INVISIBLE rather than GONE keeps the empty-state view's layout space while the
                // request runs.
                viewEmptyState.visibility = View.INVISIBLE
                fetchPatientData()
            } else {
                hideLoader()
                viewEmptyState.visibility = View.VISIBLE
            }
        } else {
            hideLoader()
            // Same split as in onGetPatientMicroData: 401 and 403 alert only, and other codes show
            // the retry view with a blank no-data text.
            when (error.code) {
                401, 403 -> {
                    olActivity?.showAlert(error.formatMessage())
                }

                else -> {
                    viewRetryButton.setErrorMsg(error.formatMessage())
                    valuesRecyclerView.visibility = View.GONE
                    viewEmptyState.visibility = View.VISIBLE
                    emptystate_rviewOnlineWidgets_text.text = ""
                }
            }
        }
    }

    /**
     * Opens the details dialog when a complete details result arrives; otherwise it shows a toast.
     * The loader is hidden in every case.
     */
    override fun onPatientMicroDetailsResponse(
        error: ErrorInfo?,
        patientMicroDetails: TaskHandler?
    ) {
        Logger2.verbose(
            logTag,
            String.format(
                "onPatientMicroDetailsResponse: error: %s, patientMicroDetails: %s",
                error,
                patientMicroDetails
            )
        )
        loaderView.visibility = View.GONE
        // Without an activity, an error does not return here, and the details are checked as
        // though there were no error.
        if (error != null) {
            olActivity?.let {
                ToastUtils.showToast(it, error.formatMessage())
                return
            }
        }

        if (patientMicroDetails != null) {
            // The result is valid only if the third component wraps an OnlineChartRequest whose
            // logTag, headers, tags and url are all non-null.
            val detailsResult = patientMicroDetails.third as TaskResult?
            val patientLabChartsData = detailsResult?.target as OnlineChartRequest?
            if (patientLabChartsData != null && patientLabChartsData.logTag != null && patientLabChartsData.headers != null && patientLabChartsData.tags != null && patientLabChartsData.url != null) {
                if (isDialogShown) {
                    Logger2.warn(
                        logTag,
                        String.format("onPatientMicroDetailsResponse: dialog already shown")
                    )
                } else {
                    isDialogShown = true
                    val dialogActivity = olActivity!!
                    // gridData.url must already hold the RequestFilter set in
                    // onGetPatientMicroData, or this cast fails.
                    val microConfig = gridData.url as RequestFilter
                    val dialog = OlMicroDetailsDialog(
                        dialogActivity, patientMicroDetails,
                        microConfig
                    )
                    // The dismiss listener is attached before the dialog is shown.
                    dialog.setOnDismissListener(DismissListener(this, 0))
                    dialog.show()
                }
                return
            } else {
                olActivity?.let {
                    // Incomplete details show a fixed string resource. A null details result
                    // reaches the same toast at the end of the method.
                    ToastUtils.showToast(it, getString(2131952058))
                    return
                }
            }
        }
        olActivity?.let {
            ToastUtils.showToast(it, getString(2131952058))
        }
    }

    override fun onProgress2(progress: Int) {
    }

    /**
     * Posts the microbiology request for the current window. It returns early, with no request, if
     * there are no widgets or no activity.
     */
    fun fetchPatientData() {
        if (widgets.isEmpty()) {
            Logger2.warn(logTag, "fetchPatientData: WARN: no widgets in this page")
            return
        } else {
            // Counts widgets by type; for example, two MICROBIOLOGY widgets and one other give
            // {MICROBIOLOGY=2, other=1}. Only the MICROBIOLOGY key test and the log use the
            // counts.
            val mapWidgetType = HashMap<WidgetType?, Int>()
            for (patientWidgetInfo in widgets) {
                if (mapWidgetType.containsKey(patientWidgetInfo.widgetType)) {
                    val widgetType = patientWidgetInfo.widgetType
                    val value = mapWidgetType[widgetType]!!
                    mapWidgetType[widgetType] = value + 1
                } else {
                    mapWidgetType[patientWidgetInfo.widgetType] = 1
                }
            }
            Logger2.verbose(logTag, String.format("fetchPatientData: mapWidgetType=%s", mapWidgetType))
            if (olActivity == null) {
                Logger2.warn(logTag, "fetchPatientData: WARN: no activity")
                return
            } else {
                // Hides any earlier timezone alert. updateTimezoneAlert can show it again only
                // when the reply is empty.
                timezoneChangeViewContainer.setVisibility(View.GONE)
                showLoader()
                MotionUtils.getChartManager(context)?.apply {
                    val labelText = this@MicrobiologyFragment.context!!.getString(2131952417)
                    this.label = String.format(labelText)
                }
                val olContext: Context = olActivity!!.applicationContext
                // The chart manager receives the window as epoch milliseconds converted to Float.
                val start = startDate.time.toFloat()
                val end = endDate.time.toFloat()
                MotionUtils.getChartManager(olContext)?.setDataTimeRange(start, end)
                if (mapWidgetType.containsKey(WidgetType.MICROBIOLOGY)) {
                    val microWidget: WidgetPatientData
                    try {
                        microWidget = widgets.first {
                            it.widgetType == WidgetType.MICROBIOLOGY
                        }
                    } catch (e: java.lang.Exception) {
                        // If the lookup fails, the fragment logs it, shows a toast and navigates
                        // back instead of requesting data.
                        ViewUtils.logError(
                            "fetchPatientData:: ERR: message ",
                            e.message,
                            logTag
                        )
                        olActivity?.let {
                            ToastUtils.showToast(it, getString(2131952405))
                        }
                        olActivity?.onBackPressedDispatcher?.onBackPressed()
                        return
                    }
                    val patientMicroDataFilter = microWidget.patientFilter as RequestFilter
                    // olItem.patientId must be present and numeric, or this throws.
                    val domainPatientId = Integer.parseInt(olItem?.patientId!!)
                    val reqMicroData = PatientMicroDataRequestDTO(
                        domainPatientId,
                        patientMicroDataFilter.startIndex,
                        patientMicroDataFilter.count,
                        patientMicroDataFilter.flags,
                        patientMicroDataFilter.title,
                        patientMicroDataFilter.format,
                        patientMicroDataFilter.filter,
                        patientMicroDataFilter.enabled,
                        patientMicroDataFilter.showHeader
                    )
                    // The request covers startDate to endDate, the same window shown by
                    // updateTimeRangeInfo.
                    reqMicroData.setDateInterval(startDate, endDate)
                    val olModule = olActivity?.olModule
                    if (olModule != null) {
                        val apiService = olModule.apiService
                        if (apiService != null) {
                            val language = olModule.getQuareriaLanguage()
                            // Without a listener module on the API service, the method returns
                            // with no request, and the loader shown above stays visible.
                            if (apiService.olModule == null) {
                                Logger2.verbose(apiService.logTag, "getPatientMicrobiologyData: IOLApiListener is null")
                                return
                            }
                            val httpClient = apiService.httpClient
                            if (httpClient != null) {
                                // For example, API version v1 and language en give
                                // "/api/v1/online/patientMicroAsRows/?&Language=en".
                                val url = String.format(
                                    "%s&Language=%s",
                                    String.format("/api/%s/online/patientMicroAsRows/?", apiService.apiVersion),
                                    language
                                )
                                Logger2.debug(
                                    apiService.logTag,
                                    String.format("getPatientMicrobiologyData: requesting url %s", url)
                                )
                                // The response is parsed as PatientMicroDataDTO and passed to an
                                // ApiResponseListener with code 5 on the API service.
                                val responseListener = ApiResponseListener(apiService, 5)
                                val responseCallback = ObjectCallback(PatientMicroDataDTO::class.java, 2)
                                responseCallback.handler = responseListener
                                httpClient.post(url, reqMicroData, responseCallback)
                                return
                            }
                            // Without an HTTP client, a CodedError with code 500 is reported to
                            // the module's onPatientMicroDataResponse instead of a request being
                            // sent.
                            Logger2.warn(apiService.logTag, "getPatientMicrobiologyData: _httpClient is null")
                            apiService.olModule?.onPatientMicroDataResponse(
                                null,
                                CodedError("Http not configured", 500, null)
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        // The search action starts hidden; hideLoader shows it once content is visible.
        val menuItem = menu.findItem(R.id.action_search)
        menuItem?.setVisible(false)
    }

    /**
     * Opens the search box on the first tap only. The result comes from the base class, so this
     * method does not mark the item as consumed itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_search) {
            Logger2.debug(logTag, "onOptionsItemSelected::openSearch")
            Logger2.verbose(
                logTag,
                String.format("handleSearchBox: isVisible=%s", isSearchVisible)
            )
            val searchBox = view!!.findViewById<View>(R.id.topSearchBox)
            if (!isSearchVisible) {
                isSearchVisible = true
                ToastUtils.showSearchView(searchBox)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the window in local time. Each date gets its own zone offset added and is then
     * formatted as UTC, so the printed clock time is the local one. For example, 08:00 UTC with a
     * one-hour offset prints 09:00. A daylight-saving change inside the window therefore affects
     * only the label it applies to.
     */
    fun updateTimeRangeInfo() {
        val startOffset = MotionUtils.getTimeZoneOffset(startDate.time)
        val endOffset = MotionUtils.getTimeZoneOffset(endDate.time)
        val startDateInLocalTimezone = Date(startDate.time + startOffset)
        val endDateInLocalTimezone = Date(endDate.time + endOffset)

        val localDateTimePattern = String.format(
            "%s %s",
            DateUtils2.getLocalDatePattern(context),
            DateUtils2.getLocalTimePattern(context)
        )
        ViewUtils.setFormattedText(arrayOf(DateUtils2.formatUtc(
            startDateInLocalTimezone,
            localDateTimePattern
        )), 1, "%s", timerangeInfoView1)
        ViewUtils.setFormattedText(arrayOf(DateUtils2.formatUtc(
            endDateInLocalTimezone,
            localDateTimePattern
        )), 1, "%s", timerangeInfoView2)
    }

    /**
     * Compares the whole-hour zone offsets at the two ends of the window. When they differ, it
     * shows the alert container and picks one of two images by the sign of the difference.
     */
    fun updateTimezoneAlert() {
        val sourceTimezoneOffset = MotionUtils.getTimeZoneOffsetHours(startDate.time)
        val targetTimezoneOffset = MotionUtils.getTimeZoneOffsetHours(endDate.time)
        var timezoneOffsetDiff = 0
        val isTimezoneChanged = sourceTimezoneOffset != targetTimezoneOffset
        if (isTimezoneChanged) {
            timezoneChangeViewContainer.setVisibility(View.VISIBLE)
            // The difference is signed, end minus start; for example, offsets +1 then +2 give 1,
            // and +2 then +1 give -1.
            timezoneOffsetDiff = if (sourceTimezoneOffset > targetTimezoneOffset) {
                targetTimezoneOffset - sourceTimezoneOffset
            } else {
                targetTimezoneOffset - sourceTimezoneOffset
            }
            // A positive difference shows the first image and a negative one shows the second.
            // Equal offsets never get here, and this method then leaves the container untouched.
            if (timezoneOffsetDiff > 0) {
                timezoneChangeImageAlert1.setVisibility(View.VISIBLE)
                timezoneChangeImageAlert2.setVisibility(View.GONE)
            } else {
                timezoneChangeImageAlert1.setVisibility(View.GONE)
                timezoneChangeImageAlert2.setVisibility(View.VISIBLE)
            }
        }
        Logger2.verbose(
            logTag,
            String.format(
                "handleDatezoneChangeAlertView offset1=%d, offset2=%d, diff=%d, is_changed=%s",
                sourceTimezoneOffset,
                targetTimezoneOffset,
                timezoneOffsetDiff,
                isTimezoneChanged
            )
        )
    }

    /**
     * Applies labelFilter to the grid by reprocessing gridData on a background thread. page info
     * is made visible again right after showLoader hides it.
     */
    fun renderGrid() {
        Logger2.verbose(logTag, "renderizeGrid")
        showLoader()
        viewPageInfo.setVisibility(View.VISIBLE)
        val callback = DelegatingCallback(7, this)
        val message = String.format("setLabelFilter: %s, callback=%s", labelFilter, callback)
        val gridTag = gridData.logTag as String
        Logger2.verbose(gridTag, message)
        // When the filter equals the one already applied, the callback's onError2 is called with
        // null and no background work is started.
        if ((gridData.labelFilter as GridSearchInfo) == labelFilter) {
            Logger2.warn(gridTag, String.format("setLabelFilter: %s, WARN! no change detected!", labelFilter))
            callback.onError2(null)
            return
        }
        // Stores a new GridSearchInfo built from labelFilter's key and show-only-complete flag, so
        // later edits to labelFilter do not change gridData's copy.
        gridData.labelFilter = GridSearchInfo(labelFilter.getKey(), labelFilter.isShowOnlyComplete)
        val handler = Handler()
        Thread(DispatchTask(gridData, handler, 10, callback)).start()
    }
}
