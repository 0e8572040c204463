/*
 * Shows the entry history of one dataset for the current patient as three horizontal lists
 * (history, rows, values) next to a column of parameter labels, with a loading overlay, an empty
 * state with a retry button, and an add button. onCreateView wires the views and adapters and asks
 * the activity for the patient's datasets. onVTDataListResponse picks the entry whose id matches
 * pendingMessage and calls renderPage, which either redraws the cached historyData or calls
 * forceRefreshPage to request page 1. onVTSettingsResponse parses each page into a
 * DatasetCollection, and setHistoryData refills, in place, the lists that onCreateView handed to
 * the adapters. The notification callbacks show a dialog when a change concerns the shown patient
 * and dataset, and isLocked decides whether new entries may be added.
 */
package app.vitals.datasets

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuHost
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.access.BarcodeCallbackHandler
import app.analytics.AnalyticsCounter
import app.archive.Logger2
import app.dataset.DatasetCollection
import app.form.model.DatasetItem
import app.form.model.FieldKey
import app.model4.ChoiceOption
import app.form.ui.FieldListAdapter
import app.form.ui.ItemAdapter
import app.form.ui.LockableListAdapter
import app.tracking.EventType
import model.datasource.DataSource
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import app.model4.DisplayElement
import app.model4.ScheduleEntry
import types.TimingType
import types.DatasetType
import types.MediaType
import app.util.DatasetHolder
import dispatch.IndexedCallback
import app.validation.ValidationResult
import app.error.ErrorInfo
import app.chart.DispatchListener
import core.DomainItemContainer
import app.common.CallbackHandler
import app.form.values.ValueHolderAttribute
import app.analytics.recorder.EventRecorder
import app.listeners2.CallbackDispatcher
import app.callbacks3.UiCallback
import uiutils.ToastUtils
import java.util.ArrayList
import java.util.Locale
import java.util.NoSuchElementException

class VitalsHistoryFragment : VitalsBaseFragment3() {
    var historyAdapter: LockableListAdapter? = null
    var historyLayoutManager: LinearLayoutManager? = null
    var valuesRecycler: RecyclerView? = null
    var valuesAdapter: FieldListAdapter? = null
    var valuesLayoutManager: LinearLayoutManager? = null
    var contentView: View? = null
    var loadingView: View? = null
    var labelsContainer: LinearLayout? = null
    var valuesContainer: LinearLayout? = null
    var datasetTitleView: TextView? = null
    var addDatasetButton: View? = null
    var lockedBanner: View? = null
    var titleContainer: View? = null
    var infoButton: View? = null
    var isRefreshing: Boolean = false
    /**
     * Set from response.arg on every parsed page and reset to false by forceRefreshPage.
     */
    var hasMore: Boolean = false
    /**
     * The entry chosen in onVTDataListResponse. It is cleared in onCreateView, and renderPage,
     * forceRefreshPage and onVTSettingsResponse dereference it with !!, so they expect it to be
     * set by then.
     */
    var dataset: ScheduleEntry? = null
    /**
     * This class only ever sets it to true, in renderPage. Once set, isLocked returns true for the
     * rest of the fragment's life.
     */
    var isUserModuleLocked: Boolean = false
    lateinit var viewEmptyState: View
    lateinit var viewRetryButton: DGMRetryButtonLayout
    /**
     * True from forceRefreshPage until onVTSettingsResponse handles the answer, whether that
     * answer is an error or data.
     */
    var isLoading: Boolean = false
    /**
     * Stays null until the first page is parsed. renderPage treats null as "load from scratch",
     * and later pages append their items to it.
     */
    var historyData: DatasetCollection? = null
    var rowsRecycler: RecyclerView? = null
    var rowsLayoutManager: LinearLayoutManager? = null
    var rowsAdapter: ItemAdapter? = null
    var historyRecycler: RecyclerView? = null
    /**
     * Every non-null element of historyData.items, in their original order. setHistoryData
     * rebuilds it.
     */
    var dataRows: ArrayList<DisplayElement> = ArrayList()
    /**
     * The rows shown by historyAdapter and rowsAdapter: at most 10 entries, filled by
     * setHistoryData.
     */
    var recentRows: ArrayList<DisplayElement> = ArrayList()
    /**
     * The DatasetItems shown by valuesAdapter, filled index for index alongside recentRows.
     */
    var valueRows: ArrayList<DatasetItem> = ArrayList()
    /**
     * A copy of historyData.keys, given to valuesAdapter as its fieldKeys.
     */
    var labelRows: ArrayList<FieldKey> = ArrayList()
    /**
     * forceRefreshPage resets it to 1 before each full reload and sends it together with pageSize.
     */
    var pageNumber: Int = 1
    /**
     * The number of entries requested per page.
     */
    val pageSize: Int = 5
    val valueListener = IndexedCallback(29, this)
    val rowListener = BarcodeCallbackHandler(2, this)
    val datasetListener = app.vitals.datasets.CallbackHandler(1, this)
    /**
     * The same listener instance is added to all three recyclers in onCreateView.
     */
    val scrollListener = DatasetScrollListener(this)

    /**
     * Redraws all three adapters from the lists setHistoryData filled, then swaps the loading
     * overlay for the content. All adapters and views must already exist (onCreateView), so this
     * is only valid while the view is alive.
     */
    fun refreshHistoryViews(scrollToEnd: Boolean) {
        Logger2.verbose(
            "o",
            "renderHistoryData"
        )
        historyAdapter!!.notifyDataSetChanged()
        rowsAdapter!!.notifyDataSetChanged()
        valuesAdapter!!.notifyDataSetChanged()
        if(scrollToEnd) {
            // Scrolls to the last position of recentRows. Because setHistoryData inserts each row
            // at index 0, that last position holds historyData.items[0]. For example, with 3 rows
            // this is position 2. The same index is used for all three lists so that they line up.
            historyRecycler!!.scrollToPosition(recentRows.size - 1)
            valuesRecycler!!.scrollToPosition(recentRows.size - 1)
            rowsRecycler!!.scrollToPosition(recentRows.size - 1)
        }
        loadingView!!.setVisibility(View.GONE)
        contentView!!.setVisibility(View.VISIBLE)
    }

    /**
     * Runs once dataset is known. It first updates the lock state, then the info button, banner,
     * add button and title. Finally it either redraws the cached history or starts a fresh load.
     */
    fun renderPage() {
        // isLocked returns true when dataset is null, so the dataset!! below is reached only with
        // a dataset set.
        if(vtActivity != null  &&  !isLocked()) {
            val ds = dataset!!
            val isDatasetOnceWithHistory = ds.timing == TimingType.ONCE && ds.hasHistory()
            if(!isDatasetOnceWithHistory) {
                val serviceHelper = vtActivity!!.serviceHelper!!
                val userModule = serviceHelper.userModule
                // When this branch sets isUserModuleLocked, the isLocked calls below return true,
                // so the banner shows and the add button hides. This happens for a dataset that is
                // not ONCE-with-history, whose page was unlocked and whose user module has no
                // start time pending.
                if(!userModule.isStartTimePending) {
                    isUserModuleLocked = true
                }
            }
        }
        val noteText = dataset?.note
        // The info button appears only for a non-null, non-empty note. The old listener is cleared
        // before the new one is set.
        if(dataset != null  &&  noteText != null  &&  !noteText.isEmpty()) {
            infoButton?.setVisibility(View.VISIBLE)
            infoButton?.setOnClickListener(null)
            infoButton?.setOnClickListener(VitalsActionClickListener(this, 2))
        }
        else {
            infoButton?.setVisibility(View.GONE)
        }
        val isDatasetDisabled = isLocked()
        val isDatasetOnceWithHistory = dataset?.let { it.timing == TimingType.ONCE && it.hasHistory() }
        Logger2.verbose(
            "o",
            String.format(
                "renderPage: isDatasetDisabled=%s, isDatasetOnceWithHistory=%s",
                isDatasetDisabled,
                isDatasetOnceWithHistory
            )
        )
        val disabled = isLocked()
        // A ONCE dataset that already has an entry takes no new one, so it hides the add button
        // and shows the locked banner just as a locked page does.
        if (disabled || (dataset!!.timing == TimingType.ONCE && dataset!!.hasHistory())) {
            lockedBanner?.visibility = View.VISIBLE
            addDatasetButton?.visibility = View.GONE
        } else {
            lockedBanner?.visibility = View.GONE
            addDatasetButton?.visibility = View.VISIBLE
        }
        if(dataset != null) {
            datasetTitleView!!.setText(dataset!!.label ?: dataset!!.name ?: "")
            titleContainer?.visibility = View.VISIBLE
        }
        // With cached history, nothing is requested: the labels and lists are rebuilt and scrolled
        // to the end. Without it, forceRefreshPage fetches page 1, and the response path in
        // onVTSettingsResponse does the same rendering.
        if(historyData != null) {
            addParamLabels()
            setHistoryData()
            refreshHistoryViews(true)
            return
        }
        forceRefreshPage()
    }

    /**
     * After the service binds, it either requests the dataset list (answered in
     * onVTDataListResponse) or renders directly if dataset is already known.
     */
    override fun onServiceBound() {
        super.onServiceBound()
        Logger2.verbose(
            "o",
            "onServiceBound"
        )
        val patient = currentPatient
        if(patient != null) {
            if(dataset == null) {
                val activity = vtActivity
                if(activity != null) {
                    activity.requestPatientDatasets(patient.patientId)
                    return
                }
            }
            else {
                renderPage()
                return
            }
        }
        // This line is also reached when a patient exists but there is neither a dataset nor an
        // activity.
        Logger2.verbose(
            "o",
            "onServiceBound: patient is null"
        )
    }

    /**
     * Rebuilds the four display lists from historyData, which must be non-null. With 12 items that
     * all have elements, dataRows gets 12 entries, the limit becomes 10, and recentRows ends up
     * holding dataRows[9] down to dataRows[0]. valueRows holds items[9] down to items[0] in the
     * same order.
     */
    fun setHistoryData() {
        Logger2.verbose(
            "o",
            "setHistoryData"
        )
        recentRows.clear()
        dataRows.clear()
        valueRows.clear()
        labelRows.clear()
        var search = 0
        val keyCount = historyData!!.keys.size
        while(search < keyCount) {
            labelRows.add(historyData!!.keys[search])
            search++
        }
        search = 0
        val itemCount = historyData!!.items.size
        while(search < itemCount) {
            val element = historyData!!.items[search].element
            if(element != null) {
                dataRows.add(element)
            }
            search++
        }
        // Newest rows first, at most 10 of them
        val limit = if(dataRows.size > 10) 10 else dataRows.size
        search = 0
        while(search < limit) {
            // Inserting each row at index 0 reverses the order of the first limit entries. For
            // example, items A, B, C become C, B, A.
            recentRows.add(0, dataRows[search])
            valueRows.add(0, historyData!!.items[search])
            search++
        }
    }

    /**
     * Shows the empty state with the retry button and the message, and hides the retry button's
     * progress view. The retry button's click listener is set in onCreateView.
     */
    fun showError(message: String?) {
        viewEmptyState.visibility = View.VISIBLE
        viewRetryButton.visibility = View.VISIBLE
        viewRetryButton.setErrorMsg(message)
        viewRetryButton.progressView.visibility = View.GONE
    }

    /**
     * On an error it only logs. Otherwise it reacts only when the patient id equals the current
     * patient's id exactly and the standard dataset id equals dataset.id ignoring case. Kotlin's
     * nullable String.equals treats two nulls as equal, so a null dataset matches a null
     * standardDatasetID.
     */
    override fun onPatientDataResponse(patientID: String, standardDatasetID: String?, actualDatasetID: String?, error: ErrorInfo?) {
        if(error != null) {
            SavedStateHelpers.logInfo(
                "onNotifyVTActualDatasetAdded:: ERR: %s",
                1,
                "o",
                arrayOf<Any?>(error.formatMessage())
            )
            return
        }
        SavedStateHelpers.logInfo(
            "onNotifyVTActualDatasetAdded:: patientID: %s, actualDatasetID: %s, standardDatasetID: %s",
            3,
            "o",
            arrayOf<Any?>(
                patientID,
                actualDatasetID,
                standardDatasetID
            )
        )
        val patient = currentPatient
        if(patient != null  &&  patientID == patient.patientId  &&  (dataset?.id).equals(
                standardDatasetID,
                ignoreCase = true
            )
        ) {
            vtActivity?.hideDetailsDialog()
            vtActivity?.connectionHelper?.showOkDialog(
                getString(R.string.vt_dataset_details_updated),
                DelegatingCallback(1, this)
            )
        }
    }

    /**
     * Called before each request so the loading overlay replaces any earlier error state.
     */
    fun hideEmptyState() {
        loadingView?.visibility = View.VISIBLE
        viewEmptyState.visibility = View.GONE
    }

    fun updateMenuIcon(menuItem: MenuItem) {
        val vtaa = vtActivity!!
        val cc = requireContext()
        // Update the icon tint
        if(vtaa.reloadPending) {
            menuItem.setIcon(ContextCompat.getDrawable(cc, R.drawable.ic_menu_valore_carrello_avviso_custom_vd))
            menuItem.getIcon()?.setTintMode(PorterDuff.Mode.SRC_IN)
            menuItem.getIcon()?.setTint(ContextCompat.getColor(cc, R.color.signal2))
        }
        else {
            menuItem.setIcon(ContextCompat.getDrawable(cc, R.drawable.ic_menu_valore_carrello_vuoto_custom_vd))
            menuItem.getIcon()?.setTintMode(PorterDuff.Mode.SRC_IN)
            menuItem.getIcon()?.setTint(ContextCompat.getColor(cc, R.color.header_color))
        }
    }

    /**
     * Has the same filter as onPatientDataResponse (exact patient id, case-insensitive standard
     * dataset id), but its OK dialog uses a CallbackDispatcher.
     */
    override fun onPatientListResponse(patientID: String, standardDatasetID: String?, actualDatasetID: String?, error: ErrorInfo?) {
        if(error != null) {
            SavedStateHelpers.logInfo(
                "onNotifyVTActualDatasetDeleted:: ERR: %s",
                1,
                "o",
                arrayOf<Any?>(error.formatMessage())
            )
            return
        }
        SavedStateHelpers.logInfo(
            "onNotifyVTActualDatasetDeleted:: patientID: %s, actualDatasetID: %s, standardDatasetID: %s",
            3,
            "o",
            arrayOf<Any?>(patientID, actualDatasetID, standardDatasetID)
        )
        val patient = currentPatient
        if(patient != null  &&  patientID == patient.patientId  &&  (dataset?.id).equals(
                standardDatasetID,
                ignoreCase = true
            )
        ) {
            vtActivity?.hideDetailsDialog()
            vtActivity?.connectionHelper?.showOkDialog(
                getString(R.string.vt_dataset_details_updated),
                CallbackDispatcher(3, this)
            )
        }
    }

    /**
     * Calls the superclass first, then applies the same patient and dataset filter before closing
     * the details dialog and showing the OK dialog.
     */
    override fun onNotifyVTActualDatasetEdited(patientID: String, standardDatasetID: String?, actualDatasetID: String?, error: ErrorInfo?) {
        super.onNotifyVTActualDatasetEdited(patientID, standardDatasetID, actualDatasetID, error)
        if(error != null) {
            SavedStateHelpers.logInfo(
                "onNotifyVTActualDatasetEdited:: ERR: %s",
                1,
                "o",
                arrayOf<Any?>(error.formatMessage())
            )
            return
        }
        SavedStateHelpers.logInfo(
            "onNotifyVTActualDatasetEdited:: patientID: %s, actualDatasetID: %s, standardDatasetID: %s",
            3,
            "o",
            arrayOf<Any?>(patientID, actualDatasetID, standardDatasetID)
        )
        val patient = currentPatient
        if(patient != null  &&  patientID == patient.patientId  &&  (dataset?.id).equals(
                standardDatasetID,
                ignoreCase = true
            )
        ) {
            vtActivity?.hideDetailsDialog()
            vtActivity?.connectionHelper?.showOkDialog(
                getString(R.string.vt_dataset_details_updated),
                CallbackDispatcher(3, this)
            )
        }
    }

    /**
     * Matches only on the dataset id, ignoring case. It needs a current patient but does not
     * compare patient ids, so a configuration change to this dataset is reported for whichever
     * patient is shown.
     */
    override fun onStandardResponse(error: ErrorInfo?, standardID: String) {
        if(error != null) {
            SavedStateHelpers.logInfo(
                "onNotifyVTDatasetConfigurationUpdated:: ERR: %s",
                1,
                "r",
                arrayOf<Any?>(error.formatMessage())
            )
            return
        }
        SavedStateHelpers.logInfo(
            "onNotifyVTDatasetConfigurationUpdated:: standardDatasetId: %s",
            1,
            "r",
            arrayOf<Any?>(standardID)
        )
        val patientData = currentPatient
        if(patientData != null  &&  (dataset?.id).equals(
                standardID,
                ignoreCase = true
            )
        ) {
            vtActivity?.hideDetailsDialog()
            vtActivity?.connectionHelper?.showOkDialog(
                getString(R.string.vt_dataset_details_updated),
                UiCallback(3, this)
            )
        }
    }

    /**
     * Fills the label and value columns with one inflated row per key, in key order. Both
     * containers are emptied first, so calling it again does not duplicate rows. historyData must
     * be non-null, because the log call reads it before the null check on the views.
     */
    fun addParamLabels() {
        SavedStateHelpers.logInfo(
            "addParamLabels: adding %d rows..",
            1,
            "o",
            arrayOf<Any?>(historyData!!.keys.size)
        )
        if (valuesContainer != null && labelsContainer != null) {
            val inflater = LayoutInflater.from(getContext())
            labelsContainer!!.removeAllViews()
            valuesContainer!!.removeAllViews()
            var counter = 0
            while(counter < historyData!!.keys.size) {
                val labelItem = inflater.inflate(R.layout.vt_labeled_item, null)
                val valueItem = inflater.inflate(R.layout.vt_labeled_item_colored, null)
                val labelView = labelItem.findViewById<TextView>(R.id.title)
                val valueView = valueItem.findViewById<TextView>(R.id.badge_value)
                val key = historyData!!.keys[counter]
                SavedStateHelpers.logInfo(
                    "addParamLabels: adding row #%d %s",
                    2,
                    "o",
                    arrayOf<Any?>(counter, key.label)
                )
                labelView.setText(key.label)
                labelsContainer!!.addView(labelItem)
                // An empty value leaves the value view with whatever text the inflated layout
                // holds.
                if(key.value.length > 0) {
                    valueView.setText(key.value)
                }
                valuesContainer!!.addView(valueItem)
                // Only the last row hides its dividers. For example, with 3 keys, only row 2 loses
                // them.
                if(counter == historyData!!.keys.size - 1) {
                    labelItem.findViewById<View>(R.id.vertical_divider).visibility = View.GONE
                    valueItem.findViewById<View>(R.id.vertical_divider).visibility = View.GONE
                }
                ++counter
            }
            return
        }
        Logger2.warn(
            "o",
            "addParamLabels: FATAL ERROR! Some views are null!"
        )
    }

    /**
     * Starts a full reload. It drops the cached history so the response builds a new collection
     * instead of appending, shows the loading overlay, hides the content, and asks for page 1 of
     * pageSize entries. It needs currentPatient and dataset to be set, and a null dataset id is
     * sent as an empty string.
     */
    fun forceRefreshPage() {
        Logger2.verbose(
            "o",
            "forceRefreshPage"
        )
        historyData = null
        hideEmptyState()
        contentView!!.setVisibility(View.GONE)
        isLoading = true
        hasMore = false
        pageNumber = 1
        val activity = vtActivity
        activity?.requestPatientStandardDatasetPaged(
            currentPatient!!.patientId,
            dataset!!.id ?: "",
            pageNumber,
            pageSize,
            vtActivity!!.reloadPending
        )
    }

    /**
     * Saves the activity's current title so that onStop can restore it after onCreateView has
     * replaced it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        title = vtActivity?.title ?: ""
    }

    /**
     * Inflates the layout, finds the views, and connects each horizontal recycler to its adapter
     * and the shared scroll listener. It then shows the patient header, logs the viewing event,
     * and requests the dataset list. The data lists are recreated here, before they are given to
     * the adapters, so setHistoryData later fills these same instances.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger2.debug("o", "onCreateView")
        EventRecorder.recordEvent(AnalyticsCounter(EventType.VITALSMOBILE, DataSource.DS_HISTORY_ACCESS))
        val itemView = inflater.inflate(R.layout.vt_dataset_history_fragment, container, false)
        viewEmptyState = itemView.findViewById(R.id.viewEmptyState)
        loadingView = itemView.findViewById(R.id.viewLoadingOverlay)
        viewRetryButton = viewEmptyState.findViewById(R.id.viewRetryButton)
        viewRetryButton.visibility = View.GONE
        viewRetryButton.setOnClickListener(VitalsActionClickListener(this, 0))
        contentView = itemView.findViewById(R.id.viewContentContainer)
        labelsContainer = itemView.findViewById<View>(R.id.areaParamLabels) as LinearLayout
        valuesContainer = itemView.findViewById<View>(R.id.areaParamValues) as LinearLayout
        dataRows = ArrayList()
        recentRows = ArrayList()
        valueRows = ArrayList()
        labelRows = ArrayList()
        val areaHistory = itemView.findViewById<View>(R.id.areaHistory) as LinearLayout
        itemView.findViewById<View>(R.id.historyHeader)
        rowsRecycler = itemView.findViewById<View>(R.id.rowview) as RecyclerView
        historyRecycler = itemView.findViewById(R.id.historyview)
        valuesRecycler = itemView.findViewById<View>(R.id.valueview) as RecyclerView
        // historyAdapter and rowsAdapter are both given recentRows. valuesAdapter is given
        // valueRows and, further down, labelRows.
        historyAdapter = LockableListAdapter()
        historyAdapter!!.items = recentRows
        val locked = isLocked()
        SavedStateHelpers.logDebug("setLocked: %s", 1, "c", arrayOf<Any?>(locked))
        // This lock state is provisional because dataset is still unset here. onVTDataListResponse
        // sets it again once the dataset is chosen.
        historyAdapter!!.locked = locked
        historyAdapter!!.clickListener = rowListener
        historyLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        historyRecycler!!.layoutManager = historyLayoutManager
        historyRecycler!!.itemAnimator = DefaultItemAnimator()
        historyRecycler!!.adapter = historyAdapter
        historyLayoutManager!!.scrollToPosition(0)
        historyRecycler!!.scrollToPosition(0)
        historyRecycler!!.addOnScrollListener(scrollListener)
        rowsAdapter = ItemAdapter()
        rowsAdapter!!.items = recentRows
        rowsAdapter!!.context = vtActivity!!.applicationContext
        rowsAdapter!!.callbacks = datasetListener
        rowsLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rowsRecycler!!.layoutManager = rowsLayoutManager
        rowsRecycler!!.itemAnimator = DefaultItemAnimator()
        rowsRecycler!!.adapter = rowsAdapter
        rowsLayoutManager!!.scrollToPosition(0)
        rowsRecycler!!.scrollToPosition(0)
        rowsRecycler!!.addOnScrollListener(scrollListener)
        valuesAdapter = FieldListAdapter(valueRows)
        valuesAdapter!!.theme = valueListener
        valuesLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        valuesRecycler!!.layoutManager = valuesLayoutManager
        valuesRecycler!!.itemAnimator = DefaultItemAnimator()
        valuesRecycler!!.adapter = valuesAdapter
        valuesRecycler!!.scrollToPosition(0)
        valuesLayoutManager!!.scrollToPosition(0)
        valuesRecycler!!.addOnScrollListener(scrollListener)
        valuesAdapter!!.fieldKeys = labelRows
        valuesAdapter!!.let {
            val appContext = vtActivity!!.applicationContext
            it.context = appContext
            // From API 24 on, the first entry of the locale list is used. Older versions read the
            // single locale field.
            it.currentLocale = if(Build.VERSION.SDK_INT >= 24)
                appContext.resources.configuration.locales[0]
            else
                appContext.resources.configuration.locale
        }
        addDatasetButton = itemView.findViewById(R.id.addDataset)
        titleContainer = itemView.findViewById(R.id.datasetTitleContainer)
        lockedBanner = itemView.findViewById(R.id.lockedMessage)
        datasetTitleView = itemView.findViewById<View>(R.id.datasetTitle) as TextView
        infoButton = itemView.findViewById(R.id.buttonInfo)
        // With a connected service, the header shows the patient item together with the connection
        // state. Otherwise it shows the patient through patientFormat.
        if(currentPatient != null) {
            notifier = com.google.android.material.datepicker.PatientHeader(itemView)
            val serviceis = vtActivity?.serviceHelper?.service
            if(serviceis != null  &&  serviceis.isConnected()) {
                notifier?.showItem(
                    currentPatient!!.item,
                    vtActivity?.serviceHelper?.service?.isConnected() == true
                )
            }
            else {
                notifier?.showPatient(
                    getContext(),
                    vtActivity?.patientFormat,
                    DomainItemContainer(
                        currentPatient!!.item
                    )
                )
            }
            DGMClinicalLogHelper.sendClinicalEvent(
                vtActivity?.vtModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_VITALS_DATASET_HISTORY,
                String.format(
                    "patient code: %s, dataset id: %s",
                    currentPatient!!.item.patient.codeText,
                    pendingMessage
                )
            )
        }
        addDatasetButton?.setOnClickListener(
            VitalsActionClickListener(this, 1)
        )
        // Clearing both fields makes sure a recreated view never renders data from an earlier
        // view. The overlay is shown right away, but the dataset list is requested only when the
        // service is active. Otherwise onServiceBound makes the request later.
        dataset = null
        historyData = null
        val bactivity = vtActivity
        if(bactivity != null) {
            hideEmptyState()
            if(bactivity.isServiceActive()) {
                titleContainer?.visibility = View.GONE
                vtActivity?.requestPatientDatasets(
                    currentPatient!!.patientId
                )
            }
        }
        if(vtActivity != null) {
            // Replaces the activity title while this page is shown. onStop puts back the title
            // saved in onAttach.
            vtActivity?.title = String.format(
                "%s - %s",
                (context?.getString(R.string.module_vt_name_short) ?: ""),
                (context?.getString(R.string.dataset_log) ?: "")
            )
        }
        return itemView
    }

    /**
     * Restores the title captured in onAttach.
     */
    override fun onStop() {
        super.onStop()
        vtActivity?.title = title
    }

    /**
     * The menu provider is bound to the view's lifecycle and is active only while the fragment is
     * at least RESUMED, so it is removed together with the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val menuHost: MenuHost = requireActivity()
        menuHost.addMenuProvider(
            VitalsMenuProvider(this),
            viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )
    }

    /**
     * Calls the superclass first, then reacts only to the current patient and to a standard
     * dataset id that equals dataset.id ignoring case.
     */
    override fun onEnrollmentResponse(patientID: String, stdDatasetID: String, enrollID: String, isDisabled: Boolean, error: ErrorInfo?) {
        super.onEnrollmentResponse(patientID, stdDatasetID, enrollID, isDisabled, error)
        if(error != null) {
            SavedStateHelpers.logInfo(
                "onNotifyVTEnableDatasetNotification:: ERR: %s",
                1,
                "o",
                arrayOf<Any?>(error.formatMessage())
            )
            return
        }
        SavedStateHelpers.logInfo(
            "onNotifyVTEnableDatasetNotification:: patientID: %s, standardDatasetID: %s",
            2,
            "o",
            arrayOf<Any?>(patientID, stdDatasetID)
        )
        val patientData = currentPatient
        if(patientData != null  &&  patientID == patientData.patientId  &&  (dataset?.id).equals(
                stdDatasetID,
                ignoreCase = true
            )
        ) {
            vtActivity?.hideDetailsDialog()
            vtActivity?.connectionHelper?.showOkDialog(
                getString(R.string.vt_dataset_details_updated),
                CallbackDispatcher(3, this)
            )
        }
    }

    // Unlocked only when the dataset is enabled and the patient may be edited
    fun isLocked(): Boolean {
        // The page is also locked when isUserModuleLocked is set, when dataset is null or its
        // isEnabled is null or false, and when no activity is attached. currentPatient must be
        // non-null whenever an activity is present.
        if(!isUserModuleLocked  &&  dataset?.isEnabled == true) {
            val activity = vtActivity
            if(activity != null  &&  activity.canEditPatient(currentPatient!!)) {
                return false
            }
        }
        return true
    }

    /**
     * Parses one page of history. response.arg gives hasMore, and response.extra is a list of
     * elements. The items of the first element become the key columns. Every element becomes a
     * DatasetItem whose attributes are keyed by option id. A first page becomes historyData, and
     * later pages are appended to it.
     */
    override fun onVTSettingsResponse(requestId: String?, response: CallbackHandler?, error: ValidationResult?) {
        SavedStateHelpers.logInfo(
            "onVTGetPatientActualDatasetPagedResponse: patientDataset enabled=%s",
            1,
            "o",
            arrayOf<Any?>(dataset?.isEnabled)
        )
        isLoading = false
        loadingView?.visibility = View.GONE
        if(error != null) {
            Logger2.warn(
                "o",
                String.format("onVTGetPatientActualDatasetPagedResponse: WARN: error=%s", error)
            )
            showError(error.formatMessage())
            return
        }
        if(response != null) {
            hasMore = (response.arg as Boolean?) == true
            (response.target as Boolean?) == true
            var collection: DatasetCollection? = null
            try {
                collection = DatasetCollection()
                collection.keys = ArrayList()
                collection.items = ArrayList()
                var arrayList = response.extra as ArrayList<DisplayElement>?
                val data = arrayList?.getOrNull(0)
                var list = data?.items as ArrayList<ChoiceOption>?
                if(list != null) {
                    for(element in list) {
                        val key = FieldKey()
                        key.key = element.id ?: ""
                        key.label = element.getLabel()
                        key.value = element.description ?: ""
                        // Only the known field types pass without a warning
                        val type = element.type
                        // A type whose ordinal is 0 or above 12 only logs a warning. Its key is
                        // still added to the columns.
                        when(type.ordinal) {
                            in 1..12 -> {}
                            else -> Logger2.warn(
                                MediaType.TAG,
                                String.format(Locale.getDefault(), "fromInt: WARN: '%s' not recognized!", type)
                            )
                        }
                        collection.keys.add(key)
                    }
                }
                // Unlike the key columns, which come only from the first element, every element in
                // the page becomes one history item.
                arrayList = response.extra as ArrayList<DisplayElement>?
                if(arrayList != null) {
                    for(element in arrayList) {
                        val item = DatasetItem()
                        list = element.items as ArrayList<ChoiceOption>?
                        if(list != null) {
                            for(element2 in list) {
                                element2.id?.let {
                                    element.attributes.put(it, element2)
                                }
                            }
                        }
                        item.element = element
                        // Score datasets carry a summary value built from colorCode and weight.
                        // For example, weight 7 becomes the value "7", and missing fields become
                        // empty strings.
                        if(element.icon == DatasetType.SCORE) {
                            val value = ValueHolderAttribute()
                            value.color = element.colorCode ?: ""
                            value.value = element.weight?.toString() ?: ""
                            item.valueHolder = value
                        }
                        collection.items.add(item)
                    }
                }
            }
            catch(e: Exception) {
                SavedStateHelpers.logInfo(
                    "createFromVTDatasetHistory::ERR: %s",
                    1,
                    "a",
                    arrayOf<Any?>(e.message)
                )
                collection = null
            }
            if(collection != null) {
                SavedStateHelpers.logInfoLocalized(
                    arrayOf<Any?>(
                        dataset?.let { it.type == DatasetType.SCORE },
                        collection.keys.size
                    ),
                    2,
                    Locale.getDefault(),
                    "updateHistory: dataset is score? %s, rows: %d",
                    "o"
                )
                val history = historyData
                // Later pages add only their items. Their keys are ignored, so the columns stay as
                // the first page built them, and the view is not scrolled.
                if(history != null) {
                    for(item in collection.items) {
                        history.items.add(item)
                    }
                    setHistoryData()
                    refreshHistoryViews(false)
                }
                else {
                    // On the first page, a score dataset gets an extra message column. Its key and
                    // label are both the message string, and its value is empty.
                    if(dataset!!.type == DatasetType.SCORE) {
                        val key2 = FieldKey()
                        key2.label = getString(R.string.message)
                        key2.value = ""
                        key2.key = getString(R.string.message)
                        collection.keys.add(key2)
                    }
                    historyData = collection
                    addParamLabels()
                    setHistoryData()
                    refreshHistoryViews(true)
                }
                ToastUtils.runOnView(null, DispatchListener(3, this), requireView().findViewById<View>(R.id.historyPager))
            }
            else {
                Logger2.warn(
                    "o",
                    String.format(
                        "onVTGetPatientActualDatasetPagedResponse:: error on parsing history response"
                    )
                )
                showError(getContext()?.getString(R.string.vt_parsing_error))
            }
            return
        }
        // Reached when there is neither an error nor a response.
        showError(getContext()?.getString(R.string.rpc_error))
    }

    /**
     * Opens the edit page for the dataset returned by the request, provided the user has
     * DATASET_EDIT and may edit the patient. Otherwise it shows a no-permission toast. An error
     * with an activity shows a toast and stops. Without an activity, it falls through to the
     * response check.
     */
    override fun onVTAlertResponse(requestId: String?, response: DatasetHolder?, error: ValidationResult?) {
        if(error != null) {
            SavedStateHelpers.logWarn(
                "onVTGetPatientDatasetsResponse: WARN: error=%s",
                1,
                "o",
                arrayOf<Any?>(error)
            )
            val activity = vtActivity
            if(activity != null) {
                ToastUtils.showToast(activity, error.formatMessage())
                return
            }
        }
        if(response != null) {
            val activity = vtActivity
            if(activity != null) {
                if(activity.hasPermission("DATASET_EDIT")  &&  activity.canEditPatient(
                        currentPatient!!
                    )
                ) {
                    val patient = currentPatient!!
                    val scheduleEntry = dataset
                    val supportFragmentManager = activity.getSupportFragmentManager()
                    val editFragment = VitalsDatasetFragment()
                    editFragment.datasetItem = scheduleEntry
                    editFragment.actualDataset = response
                    editFragment.actualMode = true
                    editFragment.currentPatient = patient
                    val backstack = VitalsDatasetFragment::class.java.simpleName
                    // commit throws IllegalStateException once the activity's state is saved. The
                    // same transaction is then rebuilt and committed with commitAllowingStateLoss,
                    // so the edit page still opens.
                    try {
                        supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.dataset_details_frame, editFragment, backstack)
                            .addToBackStack(backstack)
                            .commit()
                    }
                    catch(e: IllegalStateException) {
                        supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.dataset_details_frame, editFragment, backstack)
                            .addToBackStack(backstack)
                            .commitAllowingStateLoss()
                        Logger2.warn(
                            activity.logTag,
                            "startDatasetStatusFragment: WARN: Main fragment my patients: state loss!"
                        )
                    }
                    // The activity keeps a reference to the opened edit fragment.
                    activity.datasetStatusFragment = editFragment
                    return
                }
                ToastUtils.showToast(activity, getString(R.string.no_permission_to_perform_the_current_operation))
            }
        }
    }

    /**
     * Chooses the shown dataset from the patient's dataset list: the first entry whose id equals
     * pendingMessage ignoring case. It then updates the adapter lock, rebuilds the options menu
     * and renders. A null list, a non-ScheduleEntry element or no match all end in the catch
     * block, which shows the "dataset unavailable" message.
     */
    override fun onVTDataListResponse(requestId: String?, response: ArrayList<*>?, error: ValidationResult?) {
        SavedStateHelpers.logDebug(
            "onVTGetPatientDatasetsResponse:: callback patientID: %s , datasets: %s",
            2,
            "o",
            arrayOf<Any?>(requestId, response)
        )
        if(error != null) {
            SavedStateHelpers.logWarn(
                "onVTGetPatientDatasetsResponse: WARN: error=%s",
                1,
                "o",
                arrayOf<Any?>(error)
            )
            loadingView?.visibility = View.GONE
            showError(error.formatMessage())
            return
        }
        try {
            for(item in response!!) {
                val item2 = item as ScheduleEntry
                val id = item2.id
                if(id != null  &&  id.equals(pendingMessage, ignoreCase = true)) {
                    dataset = item2
                    val adapter = historyAdapter!!
                    val locked = isLocked()
                    Logger2.debug("c", String.format("setLocked: %s", locked))
                    adapter.locked = locked
                    vtActivity?.invalidateOptionsMenu()
                    renderPage()
                    return
                }
            }
            // Thrown when no entry matched, so that the catch block below handles it the same way
            // as the other failures.
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }
        catch(e: Exception) {
            SavedStateHelpers.logWarn(
                "onVTGetPatientDatasetsResponse:: ERR: %s",
                1,
                "o",
                arrayOf<Any?>(e.message)
            )
            loadingView?.visibility = View.GONE
            showError(getContext()?.getString(R.string.vitals_dataset_unavailable))
        }
    }

    companion object {
        const val DEFAULT_PAGE_SIZE_UNUSED = 0
    }
}
