/*
 * Shows patient entries in a RecyclerView built from the module's patientAlarms list. Every load
 * path (onCreateView once the service is bound, onServiceBound, onComplete and refresh) funnels
 * into updatePatientsList. That method can regroup entries under header rows by assignment state,
 * copies them into allPatients, and then copies them into filteredPatients, taking only flagged
 * ones when the second tab is selected. It then updates the empty-state view, the loader and the
 * second tab's label. DomainAdapter reads filteredPatients directly, so that list is changed in
 * place and followed by notifyDataSetChanged. The lateinit views are set in onCreateView, which
 * must run before any update.
 */
package app.vitals.datasets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.dorsaza.app.digistatmobile.R

import app.access.PatientFilter
import app.archive.Logger2
import app.collections.ViewUtils
import app.error.ErrorInfo
import app.vitalsigns.dataset.TabSelectionListener
import app.model6.StateModel
import app.util.MultiHandler
import app.chart.DispatchListener
import app.form.ui.DomainAdapter
import settings.QuareriaSettings
import core.SimpleDomainItem
import core.DomainItemContainer

import java.util.ArrayList
import java.util.Locale

class PatientListFragment : BasePatientListFragment() {

    private val tag = PatientListFragment::class.java.simpleName

    /**
     * Full result of the last update, including header rows when grouping applies; the empty-state
     * check reads this, not filteredPatients.
     */
    private val allPatients: ArrayList<StateModel> = ArrayList<StateModel>()
    /**
     * Backing list of domainItemsAdapter, handed over in onCreateView; it is cleared and refilled,
     * never reassigned, so the adapter keeps seeing it.
     */
    val filteredPatients: ArrayList<StateModel> = ArrayList<StateModel>()
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Tab at index 1; while it is selected, updates show only entries whose hasCount is true, and
     * grouping adds section headers only for sections holding a flagged entry. Null when the
     * layout has fewer than two tabs, and then that filter never applies.
     */
    private var myPatientsFilter: TabLayout.Tab? = null
    private var tabLayout: TabLayout? = null

    lateinit var domainItemsView: RecyclerView

    lateinit var domainItemsAdapter: DomainAdapter

    private val listHelper = MultiHandler(1)

    lateinit var viewEmptyState: View

    lateinit var loaderView: View

    /**
     * Reapplies the activity's patient format and redraws every row; does nothing while the
     * fragment has no activity.
     */
    override fun onPatientFormatChange() {
        vtActivity?.also {
            domainItemsAdapter!!.detailFormatter = it.patientFormat
            domainItemsAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger2.debug(tag, "onCreateView")
        val rootView = inflater.inflate(R.layout.patient_list_fragment, container, false)

        viewEmptyState = rootView.findViewById(R.id.view_empty_state)
        loaderView = rootView.findViewById(R.id.ll_loader)

        domainItemsView = rootView.findViewById(R.id.domain_items_view)
        domainItemsAdapter = DomainAdapter(filteredPatients)
        domainItemsAdapter!!.itemClickListener = DispatchListener(
            4,
            this
        )
        domainItemsAdapter!!.detailFormatter = vtActivity?.patientFormat

        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        domainItemsView!!.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(domainItemsView!!)
        domainItemsView!!.setHasFixedSize(false)
        domainItemsView!!.adapter = domainItemsAdapter

        val alarmTabs = rootView.findViewById<View>(R.id.alarm_tab) as TabLayout
        tabLayout = alarmTabs
        alarmTabs.setOnTabSelectedListener(TabSelectionListener(
            14,
            this)
        )

        tabLayout?.getTabAt(0)
        // The filter tab is looked up once here, so later updates compare against this same Tab
        // object.
        myPatientsFilter = tabLayout?.getTabAt(1)

        // The list is loaded here only if the service is already bound; otherwise onServiceBound
        // loads it later. serviceHelper is dereferenced with !!, and unlike the other callers this
        // path does not catch the NullPointerException that updatePatientsList can throw.
        if (vtActivity != null && vtActivity!!.vtModule != null) {
            if (vtActivity!!.serviceHelper!!.serviceBound) {
                val anonymized = vtActivity?.anonymized
                if (anonymized != null) domainItemsAdapter!!.placeholderMode = anonymized

                val alarms = vtActivity?.vtModule?.patientAlarms
                updatePatientsList(alarms)
            }

            triggerIfAnyFlagged()
        }

        return rootView
    }

    /**
     * Selects the filter tab as soon as one entry has a count. Example: entries with hasCount
     * false, true, false stop the loop at the second entry and select the tab. An empty list
     * selects nothing.
     */
    private fun triggerIfAnyFlagged() {
        if (filteredPatients.size > 0) {
            // see if we have at least one flagged patient
            for (item in filteredPatients) {

                if (item.hasCount()) {
                    myPatientsFilter?.select()
                    break
                }
            }
        }
    }

    // SERVICE BINDING =============================================================================

    override fun onServiceBound() {
        // Reloads once the module is reachable; a NullPointerException from updatePatientsList,
        // such as a missing patient option status, is logged instead of crashing.
        super.onServiceBound()

        Logger2.verbose(this.tag, "onServiceBound")
        try {
            updatePatientsList(vtActivity?.vtModule?.patientAlarms)
        } catch (nex: NullPointerException) {
            Logger2.error(this.tag, "Module is null")
        }

        triggerIfAnyFlagged()
    }

    override fun onAnonymizeStatusChange(isAnonymized: Boolean) {
        // Switches the adapter between placeholder and real rows and redraws; the list contents
        // are not rebuilt.
        domainItemsAdapter.placeholderMode = isAnonymized
        domainItemsAdapter.notifyDataSetChanged()
    }

    // ITEMS LIST ==================================================================================

    override fun onComplete() {
        // Unlike the NullPointerException-only handlers elsewhere, this catches any Exception from
        // the rebuild and only logs its message.
        Logger2.verbose(this.tag, "onDomainRefresh")
        try {
            updatePatientsList(vtActivity?.vtModule?.patientAlarms)
        } catch (e: Exception) {
            ViewUtils.logFormatted("onDomainRefresh: FATAL ERROR: %s", 1, this.tag, arrayOf<Any?>(e.message))
        }
    }

    override fun onError(message: String?) {
        // The message is not used; the current rows are just redrawn.
        domainItemsAdapter!!.notifyDataSetChanged()
    }

    override fun onListUpdate(result: List<*>?, errorInfo: ErrorInfo?) {
        Logger2.verbose(this.tag, "onVTExpiredPatientsDataset")

        // On error the formatted message is logged and no redraw happens; on success the rows are
        // redrawn from the existing filteredPatients, and result is not read.
        if (errorInfo != null) {
            androidx.savedstate.SavedStateHelpers.logInfo("onVTExpiredPatientsDataset:: error %s", 1, this.tag, arrayOf<Any?>(errorInfo.formatMessage()))
            return
        }

        Logger2.verbose(this.tag, "onVTExpiredPatientsDataset:: update patients")
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun onVTListResponse(result: List<*>?,
                                  errorInfo: ErrorInfo?
    ) {
        Logger2.verbose(this.tag, "onVTExpiredPatientsCount")

        // Same pattern as onListUpdate: log and return on error, otherwise redraw the current rows
        // without reading result.
        if (errorInfo != null) {
            androidx.savedstate.SavedStateHelpers.logInfo("onVTExpiredPatientsCount:: error %s", 1, this.tag, arrayOf<Any?>(errorInfo.formatMessage()))
            return
        }

        Logger2.verbose(this.tag, "onVTExpiredPatientsCount:: update patients")
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun refresh() {
        refreshDomainItemsList()
    }

    private fun refreshDomainItemsList() {
        Logger2.verbose(this.tag, "refreshDomainItemsList")
        // The list stays invisible until updatePatientsList reaches its end; if patientAlarms is
        // null the early return leaves it hidden.
        domainItemsView!!.visibility = View.INVISIBLE
        try {
            updatePatientsList(vtActivity?.vtModule?.patientAlarms)
        } catch (nex: NullPointerException) {
            Logger2.error(this.tag, "refreshDomainItemsList: module is not available")
        }
    }

    fun updatePatientsList(patients0: ArrayList<StateModel?>?) {

        var patients: ArrayList<StateModel?>? = patients0

        // A null list leaves allPatients, filteredPatients and every view unchanged.
        if (patients == null) {
            Logger2.warn(tag, "updatePatientsList:  WARN! patient list is null")
            return
        }

        val addAlarmCounters = vtActivity?.myPatientOptionStatus?.isEnabled
        // Throws NullPointerException when the activity or its option status is missing;
        // onServiceBound and refresh catch that, and onComplete catches any Exception.
        if (addAlarmCounters!!) {

            var filtered = ArrayList<StateModel?>()
            val enableNullFilters = myPatientsFilter?.isSelected ?: false
            val nullOnly = ArrayList<StateModel?>()

            // group header for the patients assigned to me
            filtered.clear()
            // The assigned-to-me header row is always first, even when nobody is assigned to the
            // current user; headers are StateModel rows wrapping a SimpleDomainItem.
            filtered.add(StateModel(SimpleDomainItem(getString(R.string.tab_assigned_alarm_engaged))))

            // The filter helpers append to the list they are given; the cast to
            // ArrayList<DomainItemContainer> passes at runtime because generic types are erased.
            if (MultiHandler.hasAssignedToMe(patients.filterNotNull())) {
                MultiHandler.filterAssignedToMe(patients.filterNotNull(), filtered as ArrayList<DomainItemContainer>)
            }

            // ALL adds the unassigned and then the disconnected sections. UNASSIGNED adds only
            // unassigned, and DISCONNECTED only disconnected. Any other or null target keeps just the
            // assigned-to-me group.
            when (vtActivity?.myPatientsMode?.target) {

                PatientFilter.ALL -> {
                    if (MultiHandler.hasUnassigned(patients.filterNotNull())) {

                        // In flagged-only mode the section is first filtered into the scratch list
                        // nullOnly to decide whether its header is added. Example: unassigned A
                        // (no count) and B (count) give nullOnly [A, B], so containsFlagged is
                        // true and the header is added.
                        if (enableNullFilters) {
                            nullOnly.clear()
                            MultiHandler.filterUnassigned(patients.filterNotNull(), nullOnly as ArrayList<DomainItemContainer>)
                            if (containsFlagged(nullOnly)) {
                                filtered.add(StateModel(SimpleDomainItem(getString(
                                        R.string.tab_non_assigned_alarm_engaged))))
                            }
                        } else {
                            filtered.add(StateModel(SimpleDomainItem(getString(
                                    R.string.tab_non_assigned_alarm_engaged))))
                        }

                        // The section's rows are appended whether or not its header was added, so
                        // without a header they run on under the previous section.
                        MultiHandler.filterUnassigned(patients.filterNotNull(), filtered as ArrayList<DomainItemContainer>)
                    }

                    // Checked after the unassigned section, so the order is assigned to me, then
                    // unassigned, then disconnected.
                    if (MultiHandler.hasDisconnected(patients.filterNotNull())) {
                        if (enableNullFilters) {
                            nullOnly.clear()
                            MultiHandler.filterDisconnected(patients.filterNotNull(), nullOnly as ArrayList<DomainItemContainer>)
                            if (containsFlagged(nullOnly)) {
                                filtered.add(StateModel(SimpleDomainItem(getString(
                                        R.string.tab_disconnected_alarm_engaged))))
                            }
                        } else {
                            filtered.add(StateModel(SimpleDomainItem(getString(
                                    R.string.tab_disconnected_alarm_engaged))))
                        }

                        MultiHandler.filterDisconnected(patients.filterNotNull(), filtered as ArrayList<DomainItemContainer>)
                    }
                }

                // Same header rule as in ALL, limited to the unassigned section.
                PatientFilter.UNASSIGNED -> {
                    if (MultiHandler.hasUnassigned(patients.filterNotNull())) {
                        if (enableNullFilters) {

                            nullOnly.clear()
                            MultiHandler.filterUnassigned(patients.filterNotNull(), nullOnly as ArrayList<DomainItemContainer>)
                            if (containsFlagged(nullOnly)) {
                                filtered.add(
                                    StateModel(
                                        SimpleDomainItem(
                                            getString(R.string.tab_non_assigned_alarm_engaged)
                                        )
                                    )
                                )
                            }
                        } else {
                            filtered.add(StateModel(SimpleDomainItem(
                                    getString(R.string.tab_non_assigned_alarm_engaged))))
                        }

                        MultiHandler.filterUnassigned(patients.filterNotNull(), filtered as ArrayList<DomainItemContainer>)
                    }
                }

                // Same header rule as in ALL, limited to the disconnected section.
                PatientFilter.DISCONNECTED -> {
                    if (MultiHandler.hasDisconnected(patients.filterNotNull())) {
                        if (enableNullFilters) {

                            nullOnly.clear()
                            MultiHandler.filterDisconnected(patients.filterNotNull(), nullOnly as ArrayList<DomainItemContainer>)
                            if (containsFlagged(nullOnly)) {
                                filtered.add(
                                    StateModel(
                                        SimpleDomainItem(
                                            getString(R.string.tab_disconnected_alarm_engaged)
                                        )
                                    )
                                )
                            }
                        } else {
                            filtered.add(StateModel(SimpleDomainItem(
                                    getString(R.string.tab_disconnected_alarm_engaged))))
                        }

                        MultiHandler.filterDisconnected(patients.filterNotNull(), filtered as ArrayList<DomainItemContainer>)
                    }
                }

                else -> {}
            }

            // Only the grouping path drops null entries, through filterNotNull; when the option is
            // off the raw list is used as is.
            patients = filtered
        }

        // Cleared in place rather than reassigned, because the adapter holds a reference to
        // filteredPatients.
        allPatients.clear()
        filteredPatients.clear()

        var count = 0
        // On the raw path a null entry throws at a!!. count ends as the number of flagged entries
        // and feeds both the filter and the tab label.
        for (a in patients) {
            if (a!!.hasCount()) {
                count++
            }
            allPatients.add(a)
        }

        for (a in allPatients) {
            // Example: three entries with one flagged and the filter tab selected leave
            // filteredPatients with one entry. With count 0 the tab shows nothing, and with the
            // tab unselected all entries are copied.
            if (myPatientsFilter != null && myPatientsFilter!!.isSelected) {
                if (count != 0 && a.hasCount()) {
                    // only flagged patients are shown
                    filteredPatients.add(a)
                }
            } else {
                filteredPatients.add(a);
            }
        }

        domainItemsAdapter!!.notifyDataSetChanged();
        // The empty state follows allPatients, so in flagged-only mode with no flagged entries it
        // stays hidden over an empty list. With grouping on, the header row alone keeps it hidden.
        viewEmptyState.visibility = if (allPatients.size > 0) View.INVISIBLE else View.VISIBLE
        loaderView.visibility = View.GONE
        domainItemsView!!.visibility = View.VISIBLE

        val tabs = this.tabLayout
        if (tabs != null && vtActivity != null) {
            Logger2.debug(
                tag,
                String.format(
                    Locale.getDefault(),
                    "updateAlarmCounterTabLabel: set %d",
                    count
                )
            )

            var tabLabel0 = getString(R.string.tab_alarm_engaged)

            // count starts at 0 and only grows, so this branch always runs; for example 2 flagged
            // entries give tab_alarm_engaged_count formatted with 2.
            if (count != -1) {
                tabLabel0 = String.format(
                    getString(R.string.tab_alarm_engaged_count), count
                )
            }

            // Walks TabLayout's child views: the tab strip, then its child 1 (the tab at index 1,
            // the same one as myPatientsFilter), then that tab's child 1 as the title. A different
            // view structure throws ClassCastException.
            val tV = (tabs
                .getChildAt(0) as LinearLayout)
                .getChildAt(1) as LinearLayout

            val tVC1 = tV.getChildAt(1)
            val titleC2 = tVC1 as TextView

            titleC2.text = tabLabel0
            // Zero flagged entries gives the inactive colour and any other count gives the active
            // one; duhTheme picks the _ir_dark variants. A null context also falls to the active
            // branch.
            if (context != null && count == 0) {
                if (QuareriaSettings.getInstance(context).duhTheme
                )
                    titleC2.setTextColor(
                        resources.getColor(
                            R.color.tabs_text_inactive_ir_dark
                        )
                    ) else titleC2.setTextColor(
                    resources.getColor(
                        R.color.tabs_text_inactive
                    )
                )
            } else {
                if (QuareriaSettings.getInstance(context).duhTheme
                )
                    titleC2.setTextColor(
                        resources.getColor(
                            R.color.tabs_text_active_ir_dark
                        )
                    ) else titleC2.setTextColor(
                    resources.getColor(
                        R.color.tabs_text_active_ir_standard
                    )
                )
            }
        }

        // Logs whether grouping by assignment was enabled for this update.
        androidx.savedstate.SavedStateHelpers.logInfoLocalized(
            arrayOf<Any?>(vtActivity?.myPatientOptionStatus?.isEnabled),
            1,
            Locale.getDefault(),
            "updatePatientsList: filter my patients: %s",
            tag
        )
    }

    companion object {
        /**
         * Returns true at the first entry with a count and false for an empty list; a null element
         * throws at patient!!.
         */
        @JvmStatic
        fun containsFlagged(patients: ArrayList<StateModel?>): Boolean {

            for (patient in patients) {
                if (patient!!.hasCount()) {
                    return true
                }
            }
            return false
        }
    }

}
