/*
 * Shows the current patient's vital-sign datasets in a three-tab list (All, Expired, Upcoming),
 * with the Expired and Upcoming tabs labelled with counts. A load can be started by
 * onServiceBound, onCreateView, the retry button or several push callbacks. Each one goes through
 * loadPatientDatasets, which shows the loader and asks the activity for the datasets.
 * onVTDataListResponse splits the reply into three subsets, picks a tab, copies that subset into
 * the list the adapter was built on and refreshes the counts. The chosen tab is kept in
 * selectedTab so that it survives a reload.
 */
package app.vitals.datasets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.access.BarcodeCallbackHandler
import app.archive.Logger2
import app.cynelio.domain.DispatchRunnable2
import app.collections.ViewUtils
import app.error.ErrorInfo
import app.form.ui.VitalsAdapter2
import app.model4.BedReminderChange
import app.model4.PatientReminderSummary
import app.model4.ScheduleEntry
import common.ToastUtils
import app.validation.ValidationResult
import androidx.savedstate.SavedStateHelpers
import com.google.android.material.datepicker.PatientHeader
import com.google.android.material.tabs.TabLayout
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import core.DomainItem
import core.DomainItemContainer
import settings.QuareriaSettings

class VitalsDatasetsFragment : VitalsBaseFragment3() {
    override val logTag = VitalsDatasetsFragment::class.java.simpleName

    /**
     * Holds the whole last non-empty reply; the three lists below are refilled from it by filters
     * that overlap, so one entry can appear in several tabs or in none.
     */
    val allDatasets = ArrayList<ScheduleEntry>()
    private val expiredDatasets = ArrayList<ScheduleEntry>()
    private val upcomingDatasets = ArrayList<ScheduleEntry>()
    private val activeDatasets = ArrayList<ScheduleEntry>()
    /**
     * The list handed to the adapter in onCreateView; the show methods refill it in place and then
     * call notifyDataSetChanged so the RecyclerView redraws.
     */
    private val displayedDatasets = ArrayList<ScheduleEntry>()

    private lateinit var datasetsRecyclerView: RecyclerView
    private lateinit var datasetsAdapter: VitalsAdapter2
    private lateinit var layoutManager: LinearLayoutManager
    lateinit var tabLayout: TabLayout

    private lateinit var viewEmptyState: View
    private lateinit var loaderView: View
    var emptyText: TextView? = null
    private lateinit var viewRetryButton: DGMRetryButtonLayout

    /**
     * Looked up by position in onCreateView. The tab listener tells tabs apart by comparing their
     * texts with these, so the three tabs need distinct texts.
     */
    var tabAll: TabLayout.Tab? = null
    var tabExpired: TabLayout.Tab? = null
    var tabUpcoming: TabLayout.Tab? = null

    /**
     * Stays true until the first non-empty reply has been handled; only that reply uses the fixed
     * rule "Expired if any, else All".
     */
    private var firstLoad = true
    /**
     * 0 = All, 1 = Expired, 2 = Upcoming. It is written only by the tab listener and read only on
     * reloads after the first one.
     */
    private var selectedTab = 0

    /**
     * If no patient is set yet, this only logs; the load then waits for a later trigger.
     */
    override fun onServiceBound() {
        super.onServiceBound()
        Logger2.verbose(logTag, "onServiceBound")

        // Load datasets of patient
        currentPatient?.run {
            loadPatientDatasets()
        } ?: run {
            Logger2.verbose(logTag, "onServiceBound: patient is null")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Logger2.debug(logTag, "onCreateView")

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.vitals_datasets_layout, container, false)

        viewEmptyState = view.findViewById(R.id.empty_state_view)
        loaderView = view.findViewById(R.id.loader_view)
        datasetsRecyclerView = view.findViewById(R.id.datasets_recycler)
        viewRetryButton = viewEmptyState.findViewById(R.id.button_retry)
        tabLayout = view.findViewById(R.id.datasets_tabLayout)
        emptyText = view.findViewById(R.id.empty_state_datasets_text)

        // The tab is identified by its text, not its position. A text that matches none of the
        // three leaves selectedTab as it was and falls through to the All tab's subset.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                var expired = false
                var upcoming = false
                when (tab?.text) {
                    tabExpired?.text ->  {
                        expired = true
                        selectedTab = 1
                    }
                    tabAll?.text ->  {
                        selectedTab = 0
                    }
                    tabUpcoming?.text -> {
                        upcoming = true
                        selectedTab = 2
                    }
                }
                when {
                    upcoming -> {
                        showUpcomingDatasets()
                    }
                    expired -> {
                        showExpiredDatasets()
                    }
                    else -> {
                        showActiveDatasets()
                    }
                }
            }

            // Reselection is ignored, so calling select() on the tab that is already selected does
            // not refresh the list; callers call the show method themselves.
            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        // Read after the listener is attached; getTabAt returns null when the layout has fewer
        // tabs, which is why these fields and their uses are nullable.
        tabAll = tabLayout.getTabAt(0)
        tabExpired = tabLayout.getTabAt(1)
        tabUpcoming = tabLayout.getTabAt(2)

        vtActivity?.run {
            // runOnUiThread runs the runnable at once when already on the main thread, where
            // onCreateView is called.
            runOnUiThread(DispatchRunnable2(28, this, this@VitalsDatasetsFragment))
        } ?: run {
            Logger2.verbose(logTag, "onServiceBound: activity is null")
        }

        // The header is filled only when a patient is set. The !! on the service means the
        // activity's service helper and its service must already exist at this point, or this
        // throws.
        if (currentPatient != null) {
            PatientHeader(view).also { notifier = it }
            if (vtActivity?.serviceHelper?.service!!.isConnected()) {
                val paramPatient: DomainItem? = currentPatient?.item
                notifier?.showItem(paramPatient, vtActivity?.serviceHelper?.service!!.isConnected())
            } else {
                notifier?.showPatient(context, vtActivity?.patientFormat, DomainItemContainer(currentPatient?.item))
            }
            // One clinical event is sent per view creation for a set patient; the !! requires the
            // patient item to carry a patient record.
            DGMClinicalLogHelper.sendClinicalEvent(
                vtActivity?.vtModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_VITALS_PATIENT,
                String.format("patient code: %s", currentPatient?.item?.patient!!.codeText)
            )
        }

        // Retry reruns the same request; loadPatientDatasets needs currentPatient to be set,
        // because it dereferences it with !!.
        viewRetryButton.setOnClickListener {
            loadPatientDatasets()
        }

        // The unchecked cast passes this same list instance to the adapter, so the later in-place
        // refills are what the adapter sees.
        displayedDatasets.also {
            @Suppress("UNCHECKED_CAST")
            datasetsAdapter = VitalsAdapter2(it as ArrayList<Any>, vtActivity!!)
        }

        datasetsAdapter.itemListener = BarcodeCallbackHandler(3, this)

        layoutManager = LinearLayoutManager(activity).also {
            it.orientation = LinearLayoutManager.VERTICAL
            it.isAutoMeasureEnabled = true
        }

        datasetsRecyclerView.layoutManager = layoutManager

        // setHasFixedSize(false) is set after the shared setup, because the number of rows changes
        // each time the tab changes.
        ViewUtils.setupRecyclerView(datasetsRecyclerView)

        datasetsRecyclerView.setHasFixedSize(false)
        datasetsRecyclerView.adapter = datasetsAdapter

        // The loader stays up until a response handler hides it. If the service is not bound yet,
        // onServiceBound starts the load instead.
        showLoader()

        if (vtActivity?.isServiceBound() == true && currentPatient != null) {
            loadPatientDatasets()
        }

        return view
    }

    /**
     * Shows the active subset, meaning entries that are enabled or have history and carry an
     * alert. An empty subset shows the empty text and hides the list, but leaves displayedDatasets
     * holding the previous tab's rows and leaves the loader as it is.
     */
    fun showActiveDatasets() {
        if (
            activeDatasets.size == 0
        ) {
            emptyText?.visibility = View.VISIBLE
            datasetsRecyclerView.visibility = View.GONE
        } else {
            emptyText?.visibility = View.GONE
            datasetsRecyclerView.visibility = View.VISIBLE

            displayedDatasets.run {
                clear()
                addAll(activeDatasets)
            }
            datasetsAdapter.notifyDataSetChanged()
            hideLoader()
        }
    }
    /**
     * Same pattern as showActiveDatasets, for entries that are expired and carry an alert.
     */
    fun showExpiredDatasets() {
        if (expiredDatasets.size == 0) {
            emptyText?.visibility = View.VISIBLE
            datasetsRecyclerView.visibility = View.GONE
        } else {
            emptyText?.visibility = View.GONE
            datasetsRecyclerView.visibility = View.VISIBLE

            displayedDatasets.run {
                clear()
                addAll(expiredDatasets)
            }
            datasetsAdapter.notifyDataSetChanged()
            hideLoader()
        }
    }

    /**
     * Same pattern again, for entries that are enabled or have history and carry no alert.
     */
    fun showUpcomingDatasets() {
        if (upcomingDatasets.size == 0) {
            emptyText?.visibility = View.VISIBLE
            datasetsRecyclerView.visibility = View.GONE
        } else {
            emptyText?.visibility = View.GONE
            datasetsRecyclerView.visibility = View.VISIBLE

            displayedDatasets.run {
                clear()
                addAll(upcomingDatasets)
            }
            datasetsAdapter.notifyDataSetChanged()
            hideLoader()
        }
    }

    /**
     * Requires currentPatient to be non-null, because of the !!. The loader goes up only when the
     * activity exists, and nothing here waits for the reply.
     */
    private fun loadPatientDatasets() {
        String.format("getVTPatientDatasets: patient: %s", currentPatient!!.patientId)
            .also {
                Logger2.verbose(logTag, it)
            }

        vtActivity?.run {
            showLoader()
            requestPatientDatasets(currentPatient!!.patientId)
        } ?: run {
            Logger2.verbose(logTag, "getVTPatientDatasets: activity is null")
        }
    }

    /**
     * Hides the list and shows the retry layout with the message. showDoneButton is true for
     * request errors, so the user can retry, and false for "no dataset found".
     */
    private fun showError(
        errorMsg: String?,
        showDoneButton: Boolean
    ) {
        datasetsRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.VISIBLE
        viewRetryButton.visibility = View.VISIBLE
        viewRetryButton.setErrorMsg(errorMsg)
        if (showDoneButton)
            viewRetryButton.retryButton.visibility = View.VISIBLE
        else
            viewRetryButton.retryButton.visibility = View.GONE
    }

    /**
     * Also makes the list visible again, which undoes showLoader.
     */
    private fun hideLoader() {
        loaderView.visibility = View.GONE
        datasetsRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Also hides the empty-state view, so a previous error disappears as soon as a new load
     * begins.
     */
    private fun showLoader() {
        loaderView.visibility = View.VISIBLE
        datasetsRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
    }

    /**
     * The settings item is checked in this order: role, then patient phone, then the
     * DATASET_SETTINGS permission; the first check that fails shows its toast. The return value
     * always comes from super, whichever branch runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        String.format("onOptionsItemSelected").also {
            Logger2.verbose(logTag, it)
        }
        return when (item.itemId) {
            R.id.menu_settings -> {
                vtActivity?.apply {
                    if (!serviceHelper.getUserModule().canChangeSettings()) {
                        ToastUtils.showToast(
                            this,
                            this@VitalsDatasetsFragment.getString(R.string.text_no_allowed_change_settings_role)
                        )
                        // This leaves only the apply block, so super.onOptionsItemSelected still
                        // runs below.
                        return@apply
                    }

                    if (currentPatient?.item?.patient?.hasPhone() == true) {
                        vtActivity?.apply {
                            ToastUtils.showToast(
                                this,
                                String.format(
                                    this@VitalsDatasetsFragment.getString(R.string.vt_error_cannot_edit_settings_with_phone),
                                    this@VitalsDatasetsFragment.getString(R.string.tabReminders)
                                )
                            )
                        }
                    } else if (hasPermission("DATASET_SETTINGS")) {
                        // Open the dataset settings of the current patient
                        val patient = currentPatient!!
                        // Here this is the activity, so the log lines use the activity's tag, not
                        // the fragment's.
                        val activityTag = this.logTag
                        Logger2.verbose(activityTag, "startSettingsFragment")
                        val fragmentManager: FragmentManager = supportFragmentManager
                        val settingsFragment = VTPatientDatasetsFragment()
                        settingsFragment.currentPatient = patient
                        val simpleName = VTPatientDatasetsFragment::class.java.simpleName
                        // commit throws IllegalStateException after the activity has saved its
                        // state. The fallback commits anyway, and the change may be lost if that
                        // state is later restored.
                        try {
                            fragmentManager.beginTransaction().replace(2131298315, settingsFragment, simpleName)
                                .addToBackStack(simpleName).commit()
                        } catch (e: IllegalStateException) {
                            fragmentManager.beginTransaction().replace(2131298315, settingsFragment, simpleName)
                                .addToBackStack(simpleName).commitAllowingStateLoss()
                            Logger2.warn(activityTag, "startSettingsFragment: WARN: Main fragment my patients: state loss!")
                        }
                        // Set after either commit path, so the activity records the settings
                        // fragment even when it was committed with state loss.
                        detailFragment = settingsFragment
                    } else {
                        ToastUtils.showToast(
                            this,
                            this@VitalsDatasetsFragment.getString(R.string.vt_settings_no_permission)
                        )
                    }
                }
                super.onOptionsItemSelected(item)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Reaches into the tab strip, the TabLayout's first child, and takes child 1 and child 2,
     * which match tabExpired and tabUpcoming. Inside each custom tab view, child 1 must be the
     * TextView. A different layout makes these casts throw.
     */
    private fun updateTabCounts() {
        tabExpired?.apply {
            var expiredTxt = getString(R.string.vitals_tab_expired_title)
            if(expiredDatasets.size >= 0) {
                // The label gets the count appended after a space, e.g. "Expired" with 3 entries
                // becomes "Expired (3)", so a tab too narrow breaks the line before the count.
                expiredTxt = String.format(getString(R.string.vitals_tab_expired_title) + " (%s)", expiredDatasets.size)
            }

            val customTabView: LinearLayout = tabLayout.getChildAt(0) as LinearLayout
            val countLayout = customTabView.getChildAt(1) as LinearLayout
            val countMsg = countLayout.getChildAt(1) as TextView?
            countMsg?.text = expiredTxt
            // Zero expired entries give a white label and any count gives an orange one; duhTheme
            // picks between the two palettes.
            if(expiredDatasets.size == 0) {
                if (QuareriaSettings.getInstance(context).duhTheme) {
                    countMsg?.setTextColor(resources.getColor(R.color.white))
                } else {
                    countMsg?.setTextColor(resources.getColor(R.color.digistatmobile_white))
                }
            } else {
                if (QuareriaSettings.getInstance(context).duhTheme) {
                    countMsg?.setTextColor(resources.getColor(R.color.duh_orange))
                } else {
                    countMsg?.setTextColor(resources.getColor(R.color.quareria_red_orange))
                }
            }
        }

        tabUpcoming?.apply {
            var upcomingText = getString(R.string.vitals_tab_upcoming_title)
            // The same format is used here, e.g. 0 upcoming entries give the upcoming title
            // followed by " (0)". Unlike the Expired label, no colour is set.
            if(upcomingDatasets.size >= 0) {
                upcomingText = String.format(getString(R.string.vitals_tab_upcoming_title) + " (%s)", upcomingDatasets.size)
            }

            val customTabView: LinearLayout = tabLayout.getChildAt(0) as LinearLayout
            val countLayout = customTabView.getChildAt(2) as LinearLayout
            val countMsg = countLayout.getChildAt(1) as TextView?
            countMsg?.text = upcomingText
        }
    }

    /**
     * Receives BedReminderChange entries and reloads only when the server's newCount for the
     * current patient differs from the local expired count. Example: newCount 2 against 1 local
     * expired entry triggers a reload; 1 against 1 does nothing.
     */
    override fun onListUpdate(result: List<*>?, error: ErrorInfo?) {
        val list = result.orEmpty()
        error?.run {
            SavedStateHelpers.logWarn(
                "onVTExpiredPatientsDataset:: ERR: %s", 1, logTag, arrayOf<Any?>(error.formatMessage()))
        } ?: run {
            SavedStateHelpers.logDebug(
                "onVTExpiredPatientsDataset:: %s patient/s with expired", 1, logTag, arrayOf<Any?>(list.size))
            // check expiredPatients number
            currentPatient?.apply {
                // first throws when no entry matches, and a wrong element type throws on the cast;
                // both are caught and become null, so nothing is reloaded. A non-numeric patientId
                // gives a null from toIntOrNull, which matches no entry.
                var patientExpired = try {
                    list.first {
                        (it as BedReminderChange).patientId == patientId.toIntOrNull()
                    } as BedReminderChange
                } catch (e: Exception) {
                    null
                }
                patientExpired?.apply {
                    SavedStateHelpers.logDebug(
                        "onVTExpiredPatientsDataset: patientExpired.NewCount=%d, expiredDataset.size: %d",
                        2,
                        logTag, arrayOf<Any?>(newCount, expiredDatasets.size))
                    if (newCount != expiredDatasets.size) {
                        loadPatientDatasets()
                    }
                }
            }
        }
    }

    /**
     * Same check as onListUpdate, but on PatientReminderSummary entries and their count field.
     */
    override fun onVTListResponse(result: List<*>?, error: ErrorInfo?) {
        val list = result.orEmpty()
        error?.run {
            SavedStateHelpers.logInfo(
                "onVTExpiredPatientsCount:: ERR: %s", 1, logTag, arrayOf<Any?>(error.formatMessage()))
        } ?: run {
            SavedStateHelpers.logInfo(
                "onVTExpiredPatientsCount:: %s patient/s with expired", 1, logTag, arrayOf<Any?>(list.size))
            // check expiredPatients number
            currentPatient?.apply {
                val patientExpired = try {
                    list.first {
                        (it as PatientReminderSummary).patientId == patientId.toIntOrNull()
                    } as PatientReminderSummary
                } catch (e: Exception) {
                    null
                }
                patientExpired?.apply {
                    if (count != expiredDatasets.size) {
                        loadPatientDatasets()
                    }
                }
            }
        }
    }

    /**
     * Handles three cases: an error shows the retry button; an empty or null list shows "no
     * dataset found" without retry; otherwise the subsets are rebuilt. hideLoader runs first, so
     * the loader is cleared in every case.
     */
    override fun onVTDataListResponse(
        patientID: String?,
        datasets: ArrayList<*>?,
        error: ValidationResult?
    ) {
        String.format(
            "onVTGetPatientDatasetsResponse:: callback patientID: %s , datasets: %s",
            patientID, datasets
        ).also {
            Logger2.debug(logTag, it)
        }
        hideLoader()

        when {
            error != null -> {
                Logger2.warn(
                    logTag,
                    String.format(
                        "onVTGetPatientDatasetsResponse: WARN: error=%s", error
                    )
                )
                showError(error.formatMessage(), true)
            }
            datasets != null -> {
                // An empty reply leaves the subset lists and the tab counts as the previous load
                // left them, and only shows the message.
                if (datasets.isEmpty()) {
                    Logger2.verbose(
                        logTag,
                        String.format("onVTGetPatientDatasetsResponse: No dataset found")
                    )
                    showError(context?.getString(R.string.text_vitals_no_dataset_found), false)
                } else {
                    SavedStateHelpers.logInfo(
                        "onVTGetPatientDatasetsResponse: datasets size: %d",
                        1,
                        logTag, arrayOf<Any?>(datasets.size))

                    allDatasets.also {
                        it.clear()
                        // The cast is unchecked, so every element must be a ScheduleEntry; a wrong
                        // element fails only later, when a filter reads it.
                        it.addAll(datasets as List<ScheduleEntry>)
                    }

                    // Example: an entry that is expired, enabled and alerting lands in both
                    // Expired and All; an alerting entry that is neither enabled nor has history
                    // lands only in Expired, if it is expired.
                    expiredDatasets.also {
                        it.clear()
                        it.addAll(allDatasets
                            .filter { scheduleEntry ->
                                scheduleEntry.isExpired && scheduleEntry.hasAlert == true
                            }
                        )
                    }
                    upcomingDatasets.also {
                        it.clear()
                        it.addAll(allDatasets
                            .filter { scheduleEntry ->
                                (scheduleEntry.isEnabled || scheduleEntry.hasHistory()) && scheduleEntry.hasAlert == false
                            }
                        )
                    }
                    activeDatasets.also {
                        it.clear()
                        it.addAll(allDatasets
                            .filter { scheduleEntry ->
                                (scheduleEntry.isEnabled || scheduleEntry.hasHistory()) && scheduleEntry.hasAlert == true
                            }
                        )
                    }

                    // Selects one tab and shows the datasets in each
                    if (firstLoad) {
                        firstLoad = false
                        if (expiredDatasets.size > 0) { // check if there are any expired datasets
                            // select() on a different tab fires the listener, which sets
                            // selectedTab and shows that subset; the explicit show call covers the
                            // case where the tab was already selected. So an automatic jump to
                            // Expired also sets selectedTab to 1.
                            tabExpired?.select()
                            showExpiredDatasets()
                        } else {
                            tabAll?.select()
                            showActiveDatasets()
                        }
                    } else {
                        // after the first load, check if there are any expired datasets. If so, show this tab. Otherwise show on the tab that had been previously selected
                        if (expiredDatasets.size > 0) { // check if there are any expired datasets
                            tabExpired?.select()
                            showExpiredDatasets()
                        } else {
                            if (selectedTab == 1) {
                                tabExpired?.select()
                                showExpiredDatasets()
                            } else if (selectedTab == 2) {
                                tabUpcoming?.select()
                                showUpcomingDatasets()
                            } else {
                                tabAll?.select()
                                showActiveDatasets()
                            }
                        }
                    }

                    // Runs after the tab choice, on every non-empty reply.
                    updateTabCounts()
                }
            }
            else -> {
                // A null list with no error is handled like an empty one.
                Logger2.verbose(
                    logTag,
                    String.format("onVTGetPatientDatasetsResponse: No dataset found")
                )
                hideLoader()
                showError(context?.getString(R.string.text_vitals_no_dataset_found), false)
            }
        }
    }

    /**
     * super runs first; a reload follows only when there is no error and the string patientID
     * equals the selected patient's id.
     */
    override fun onEnrollmentResponse(
        patientID: String,
        stdDatasetID: String,
        enrollID: String,
        enabled: Boolean,
        error: ErrorInfo?
    ) {
        super.onEnrollmentResponse(
            patientID,
            stdDatasetID,
            enrollID,
            enabled,
            error
        )

        error?.run {
            SavedStateHelpers.logInfo(
                "onNotifyVTEnableDatasetNotification:: ERR: %s", 1, logTag, arrayOf<Any?>(error.formatMessage()))
        } ?: run {
            SavedStateHelpers.logInfo(
                "onNotifyVTEnableDatasetNotification:: patientID: %s, standardDatasetId: %s, enabled: %s",
                3,
                logTag, arrayOf<Any?>(patientID, stdDatasetID, enabled))
            currentPatient?.apply {
                if (patientID == patientId) { // it's the selected patient
                    loadPatientDatasets()
                }
            }
        }
    }

    /**
     * Reloads for any set patient, with no patient or dataset id check, because a standard's
     * configuration can affect every patient.
     */
    override fun onStandardResponse(error: ErrorInfo?, standardID: String) {
        error?.run {
            SavedStateHelpers.logInfo(
                "onNotifyVTDatasetConfigurationUpdated:: ERR: %s", 1, "o", arrayOf<Any?>(error.formatMessage()))
        } ?: run {
            SavedStateHelpers.logInfo(
                "onNotifyVTDatasetConfigurationUpdated:: standardDatasetId: %s", 1, "o", arrayOf<Any?>(standardID))
            currentPatient?.run {
                loadPatientDatasets()
            }
        }
    }

    /**
     * Reloads for the selected patient unless standardDatasetId matches one of the currently
     * expired datasets. An empty expired list always reloads.
     */
    override fun onPatientDataResponse(
        patientID: String,
        standardDatasetId: String?,
        parameterName: String?,
        error: ErrorInfo?
    ) {
        error?.run {
            SavedStateHelpers.logInfo(
                "onNotifyVTActualDatasetDeleted:: ERR: %s", 1, logTag, arrayOf<Any?>(error.formatMessage()))
        } ?: run {
            SavedStateHelpers.logInfo(
                "onNotifyVTActualDatasetDeleted:: patientID: %s, standardDatasetId: %s",
                2,
                logTag, arrayOf<Any?>(patientID, standardDatasetId))
            currentPatient?.apply {
                if (patientID == patientId) {
                    // check if this dataset is expired
                    var isExpired = false
                    if (expiredDatasets.isNotEmpty()) {
                        expiredDatasets.forEach {
                            if (it.id.equals(standardDatasetId)) {
                                isExpired = true
                                // return@forEach only moves on to the next element; the flag stays
                                // true either way.
                                return@forEach
                            }
                        }
                    }
                    if (!isExpired) {
                        loadPatientDatasets()
                    }
                }
            }
        }
    }

    /**
     * Unlike onPatientDataResponse, this reloads for the selected patient whatever
     * standardDatasetId is.
     */
    override fun onPatientListResponse(
        patientID: String,
        standardDatasetId: String?,
        parameterName: String?,
        error: ErrorInfo?
    ) {
        error?.run {
            SavedStateHelpers.logInfo(
                "onNotifyVTActualDatasetDeleted:: ERR: %s", 1, logTag, arrayOf<Any?>(error.formatMessage()))
        } ?: run {
            SavedStateHelpers.logInfo(
                "onNotifyVTActualDatasetDeleted:: patientID: %s, standardDatasetId: %s",
                2,
                logTag, arrayOf<Any?>(patientID, standardDatasetId))
            currentPatient?.apply {
                if (patientID == patientId) {
                    loadPatientDatasets()
                }
            }
        }
    }
}
