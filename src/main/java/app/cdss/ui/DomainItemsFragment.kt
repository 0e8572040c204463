/*
 * Shows the domain's patients in a vertical RecyclerView and rebuilds the rows whenever the host
 * activity reports a refresh, domain or data event. Each of those paths ends in
 * updatePatientsList, which takes the module's patient list, regroups it under header rows when
 * the "my patients" option is on, and copies the result into `entries` and then `items`. The
 * adapter is created over `items` in onCreateView, so that list is only ever cleared and refilled
 * in place, and onCreateView must run before any callback touches the lateinit views.
 * onPatientChanged looks a patient up in `items` to open its rules.
 */
package app.cdss.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cynelio.domain.EventDispatcher
import app.collections.ViewUtils
import app.model3.EntryWrapper
import app.access.PatientFilter
import app.util.MultiHandler
import core.DomainItemContainer
import zentalin.ui.PersonListAdapter
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import java.util.Locale

open class DomainItemsFragment : RuleFragment() {

    private lateinit var domainItemsView: RecyclerView
    private lateinit var domainItemsAdapter: PersonListAdapter
    private lateinit var layoutManager: LinearLayoutManager

    private val tag: String = DomainItemsFragment::class.java.simpleName

    private lateinit var viewEmptyState: View
    private lateinit var loaderView: View

    /**
     * Holds the rows built by the last updatePatientsList call, header rows included; `items`
     * below is filled from it and is the list the adapter shows and onPatientChanged searches.
     */
    private val entries = ArrayList<EntryWrapper>()
    private val items = ArrayList<EntryWrapper>()

    private val multiHandler = MultiHandler(1)

    override fun onLoadingChanged(anonymized: Boolean) {
        // The adapter hides patient details while anonymized, and every row is rebound.
        domainItemsAdapter.anonymized = anonymized
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun refresh() {
        Logger2.verbose(tag, "refreshDomainItemsList")
        // The list stays hidden until updatePatientsList finishes; when the patient list is null
        // that method returns early and the list remains INVISIBLE.
        domainItemsView.visibility = View.INVISIBLE
        try {
            updatePatientsList(ccActivity?.ccModule?.patients)
        } catch (e: NullPointerException) {
            Logger2.error(tag, "refreshDomainItemsList: module is not available")
        }
    }

    override fun onDomainRefresh() {
        Logger2.verbose(tag, "onDomainRefresh")
        try {
            updatePatientsList(ccActivity?.ccModule?.patients)
        } catch (e: Exception) {
            ViewUtils.logFormatted("onDomainRefresh: FATAL ERROR: %s", 1, tag, arrayOf<Any?>(e.message))
        }
    }

    /**
     * A null list logs a warning and keeps the previous rows. Every element must be an
     * EntryWrapper, because each one is cast at the copy loop and a different type throws
     * ClassCastException.
     */
    fun updatePatientsList(patients: ArrayList<*>?) {
        if (patients == null) {
            Logger2.warn(tag, "updatePatientsList:  WARN! patient list is null")
            return
        }
        var list = patients as ArrayList<DomainItemContainer>
        val filterMyPatients = ccActivity?.myPatientOptionStatus?.isEnabled()
        // Throws NullPointerException when there is no activity or option; refresh and
        // onDataRefresh catch that.
        if (filterMyPatients!!) {
            val filteredList = ArrayList<DomainItemContainer>()
            // The filtered list always starts with this title row. With filtering on and no
            // matching patients, entries.size is 1, so the empty-state view is still hidden.
            val entry = EntryWrapper(SimpleDomainItem(getString(R.string.patient_empty_title)))
            filteredList.add(entry)

            // Patients assigned to the current user come straight after the title row, with no
            // header of their own.
            if (MultiHandler.hasAssignedToMe(list)) {
                MultiHandler.filterAssignedToMe(list, filteredList)
            }
            // ALL appends an unassigned section, then a disconnected section, each only if it has
            // patients. UNASSIGNED and DISCONNECTED append just their own section. A null or other
            // mode leaves only the assigned-to-me rows.
            when (ccActivity?.myPatientsMode?.target as PatientFilter?) {
                PatientFilter.ALL -> {
                    if (MultiHandler.hasUnassigned(list)) {
                        val header = EntryWrapper(SimpleDomainItem(getString(R.string.unassignedPatients)))
                        filteredList.add(header)

                        MultiHandler.filterUnassigned(list, filteredList)
                    }
                    if (MultiHandler.hasDisconnected(list)) {
                        val header = EntryWrapper(SimpleDomainItem(getString(R.string.disconnectedPatients)))
                        filteredList.add(header)

                        MultiHandler.filterDisconnected(list, filteredList)
                    }
                }
                PatientFilter.UNASSIGNED -> {
                    if (MultiHandler.hasUnassigned(list)) {
                        val header = EntryWrapper(SimpleDomainItem(getString(R.string.unassignedPatients)))
                        filteredList.add(header)

                        MultiHandler.filterUnassigned(list, filteredList)
                    }
                }
                PatientFilter.DISCONNECTED -> {
                    if (MultiHandler.hasDisconnected(list)) {
                        val header = EntryWrapper(SimpleDomainItem(getString(R.string.disconnectedPatients)))
                        filteredList.add(header)

                        MultiHandler.filterDisconnected(list, filteredList)
                    }
                }
                else -> {}
            }
            list = filteredList
        }
        // Both lists are cleared first, so repeated refreshes never duplicate rows.
        entries.clear()
        items.clear()
        for (value in list) {
            entries.add(value as EntryWrapper)
        }
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            items.add(entry)
        }
        domainItemsAdapter.notifyDataSetChanged()
        // The empty state shows only when no rows were built at all, which can happen only with
        // filtering off and an empty patient list.
        viewEmptyState.visibility = (if (entries.size > 0) View.INVISIBLE else View.VISIBLE)
        loaderView.visibility = View.GONE
        domainItemsView.visibility = View.VISIBLE
        val locale = Locale.getDefault()
        SavedStateHelpers.logInfoLocalized(
                arrayOf<Any?>(ccActivity?.myPatientOptionStatus?.isEnabled()), 1, locale,
                "updatePatientsList:  filter my patients: %s", tag
        )
    }

    /** Opens the rules of the patient picked in the list. */
    fun onPatientChanged(patientId: String) {
        // Header rows are skipped by hasPatient. With duplicate ids the first match wins, and an
        // unknown id does nothing.
        val entry = items.firstOrNull { it.hasPatient() && it.getPatientId() == patientId } ?: return
        ccActivity?.startRulesFragment(entry)
    }

    override fun onSelectionCleared() {
        // Rebinds every row so the activity's current patient format takes effect.
        domainItemsAdapter.formatter = ccActivity!!.patientFormat
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun onDataRefresh() {
        Logger2.verbose(tag, "onServiceBound")
        try {
            updatePatientsList(ccActivity?.ccModule?.patients)
        } catch (e: NullPointerException) {
            Logger2.error(tag, "Module is null")
        }
    }

    override fun onError(errorString: String?) {
        // Only rebinds the rows; the list contents are left as they were.
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            viewGroup: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        Logger2.debug(tag, "onCreateView")
        val view = inflater.inflate(
                R.layout.screen_domainitem_list, viewGroup,
                false
        )
        viewEmptyState = view.findViewById(R.id.view_empty_state)
        loaderView = view.findViewById(R.id.loader)
        domainItemsView = view.findViewById(R.id.listPatient)
        // The adapter keeps a reference to `items`, which updatePatientsList refills in place.
        domainItemsAdapter = PersonListAdapter(items)
        domainItemsAdapter.clickListener = EventDispatcher(13, this)
        // Requires the fragment to be attached, since `ccActivity!!` throws otherwise.
        domainItemsAdapter.context = ccActivity!!
        domainItemsAdapter.formatter = ccActivity?.patientFormat!!
        layoutManager = LinearLayoutManager(activity)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        layoutManager.setAutoMeasureEnabled(true)
        domainItemsView.setLayoutManager(layoutManager)
        ViewUtils.disableOverScroll(domainItemsView)
        domainItemsView.setHasFixedSize(false)
        domainItemsView.setAdapter(domainItemsAdapter)

        val cc = ccActivity

        // The list is filled immediately only when the module exists and the service is bound.
        // Otherwise the rows stay empty until a later refresh callback.
        if (cc != null) {
            if (cc.ccModule != null) {
                // Throws if the module is present but serviceHelper is null.
                val serviceHelper = cc.serviceHelper!!
                if (serviceHelper.serviceBound) {
                    val anonymized = ccActivity?.anonymized
                    if (anonymized != null) {
                        domainItemsAdapter.anonymized = anonymized
                    }
                    updatePatientsList(ccActivity?.ccModule?.patients)
                }
            }
        }
        setHasOptionsMenu(true)

        return view
    }

}
