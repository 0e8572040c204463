/*
 * Shows the domain's patients in a RecyclerView and rebuilds the whole list each time an
 * assigned-devices-by-domain reply arrives. Requests are sent from onCreateView (when the service
 * is bound), onServiceBound, the refresh callbacks, and after a device is attached, detached or
 * its driver edited. The reply handler pairs each domain item with its BedCounter by patient id.
 * It then either copies all patients or, when the "my patients" option is enabled, builds a list
 * split into sections with header rows. patientItems and filteredItems are reused across replies,
 * and a new adapter is attached each time.
 */
package identity.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.access.PatientFilter
import app.archive.Logger2
import app.cynelio.domain.EventDispatcher
import app.collections.ViewUtils
import app.error.ServerError
import app.list.DomainListAdapter3 as DomainListAdapter
import app.ui.dispatch.BedCounter
import app.ui.dispatch.DeviceInfo
import app.ui.dispatch.PatientRecord
import app.util.MultiHandler
import com.dorsaza.app.digistatmobile.R
import core.DomainItemContainer
import core.SimpleDomainItem
import java.util.Locale

class PatientsListFragment : BaseIdentityFragment() {

    private val tag = PatientsListFragment::class.java.simpleName

    private lateinit var domainItemsView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var domainItemsAdapter: DomainListAdapter

    private lateinit var viewEmptyState: View

    private val itemSorter: MultiHandler = MultiHandler(1)

    /**
     * Holds a copy of the displayed rows; cleared and refilled on every successful reply.
     */
    private val filteredItems: ArrayList<PatientRecord> = ArrayList()

    /**
     * Rebuilt from scratch on each reply; after filtering it holds exactly the displayed rows and
     * is handed to the adapter as its data, so clearing it also empties what the adapter reads.
     */
    private val patientItems: ArrayList<PatientRecord> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        Logger2.debug(tag, "onCreateView")

        val view = inflater.inflate(R.layout.scan_pager_fragment_domain, container, false)

        contentView = view.findViewById(R.id.content)
        // Stays visible until the first successful reply, which sets it GONE near the end of
        // onAssignedDevicesByDomainReceived.
        contentView.visibility = VISIBLE

        viewEmptyState = view.findViewById(R.id.view_empty_state)

        domainItemsView = view.findViewById(R.id.recyclerData)
        layoutManager = LinearLayoutManager(activity)

        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        domainItemsView.layoutManager = layoutManager

        domainItemsView.setHasFixedSize(false)

        ViewUtils.setupRecyclerView(domainItemsView)

        activity?.let {

            // The request is only sent when the module exists and the service is bound; otherwise
            // onServiceBound sends it once binding completes.
            if (it.module != null && it.serviceHelper.serviceBound) {
                it.module?.requestAssignedDevicesByDomain()
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        activity?.setActionBarTitle(getString(R.string.title_patients))
            ?: Logger2.warn(tag, "onResume: WARN: activity is null!")
    }

    override fun onAssignedDevicesByDomainReceived(
        resultArg: ArrayList<*>?,
        error: ServerError?
    ) {
        // The reply comes in untyped and is read as a list of BedCounter; a null result means no
        // patient gets stats.
        @Suppress("UNCHECKED_CAST")
        val result = resultArg as ArrayList<BedCounter>?
        // We have updated stats for a patient.  Add them to the list
        if (error == null) {
            // On an error nothing below runs, so the previous rows and visibility stay as they
            // were.
            val plist = activity?.module?.domainItems

            if (plist == null) {
                Logger2.warn(tag, "onAssignedDevicesByDomainReceived:  WARN! patient list is null")
                return
            }

            var record: BedCounter?
            val list = patientItems
            list.clear()

            // Each domain item gets the first BedCounter whose stats.id equals its patient id, or
            // null when none matches, which also clears stats from an earlier reply. Example:
            // patients 7 and 9 with stats only for 9 leave 7 with null and 9 with that counter.
            // The records are the module's own objects, so bedList is set on them in place.
            for (patientRecord in activity!!.module!!.domainItems) {

                record = null

                if (result != null) {
                    for (r in result) {
                        if (r.stats.id == patientRecord.patient.id) {
                            record = r
                            break
                        }
                    }
                }

                patientRecord.bedList = record
                list.add(patientRecord)
            }

            /*
                * Set up the data to display
                */
            val filtered: ArrayList<PatientRecord>

            if (activity!!.myPatientOptionStatus.isEnabled()) {

                filtered = ArrayList()

                filtered.clear()
                // The sectioned list always starts with an "assigned to me" header row, a
                // PatientRecord wrapping a SimpleDomainItem, even when no patient is assigned.
                filtered.add(PatientRecord(SimpleDomainItem(getString(R.string.title_assigned_to_me))))

                /*
                 * Now create a filtered list if the MY PATIENTS option is enabled
                 */
                if (MultiHandler.hasAssignedToMe(list)) {
                    MultiHandler.filterAssignedToMe(list, filtered as ArrayList<DomainItemContainer>)
                }

                // The mode picks the sections after the assigned ones: ALL adds unassigned then
                // disconnected, UNASSIGNED or DISCONNECTED add only that section, and a null mode
                // adds none. Each header is added only when its has* check on list returns true.
                val mode = activity!!.myPatientsMode

                when (mode?.target as PatientFilter?) {
                    PatientFilter.ALL -> {
                        if (MultiHandler.hasUnassigned(list)) {
                            filtered.add(PatientRecord(SimpleDomainItem(getString(R.string.title_unassigned))))
                            MultiHandler.filterUnassigned(list, filtered as ArrayList<DomainItemContainer>)
                        }

                        if (MultiHandler.hasDisconnected(list)) {
                            filtered.add(PatientRecord(SimpleDomainItem(getString(R.string.title_disconnected))))
                            MultiHandler.filterDisconnected(list, filtered as ArrayList<DomainItemContainer>)
                        }
                    }

                    PatientFilter.UNASSIGNED -> {
                        if (MultiHandler.hasUnassigned(list)) {
                            filtered.add(PatientRecord(SimpleDomainItem(getString(R.string.title_unassigned))))
                            MultiHandler.filterUnassigned(list, filtered as ArrayList<DomainItemContainer>)
                        }
                    }

                    PatientFilter.DISCONNECTED -> {
                        if (MultiHandler.hasDisconnected(list)) {
                            filtered.add(PatientRecord(SimpleDomainItem(getString(R.string.title_disconnected))))
                            MultiHandler.filterDisconnected(list, filtered as ArrayList<DomainItemContainer>)
                        }
                    }

                    else -> {}
                }

            } else {
                // With the option off the rows are a plain copy of all patients, with no header
                // rows.
                filtered = ArrayList(list)
            }

            // The rows are copied into filteredItems and back into list, so list ends with the
            // same rows in the same order as filtered.
            filteredItems.clear()
            list.clear()

            for (item in filtered) {
                filteredItems.add(item)
            }

            for (patientRecord in filteredItems) {
                list.add(patientRecord)
            }

            // A new adapter is built and attached on every reply; onError relies on it having been
            // created at least once.
            domainItemsAdapter = DomainListAdapter()

            domainItemsAdapter.data = list
            domainItemsAdapter.listener = activity!!.patientFormat
            domainItemsAdapter.imageLoader = EventDispatcher(14, this)

            val anonymized = activity?.anonymized

            // The adapter's anonymized flag is only set when the activity provides a value.
            if (anonymized != null) {
                domainItemsAdapter.anonymized = anonymized
            }

            domainItemsView.adapter = domainItemsAdapter

            domainItemsAdapter.notifyDataSetChanged()

            if (list.size > 0) {

                // A sectioned list holding only its "assigned to me" header counts as empty: its
                // rows are cleared and the empty state shown. Example: option on, nobody assigned,
                // mode UNASSIGNED with no unassigned patients gives filtered = [header], so the
                // empty state appears.
                val listAdapted = filtered.size == 1 && filtered[0].item is SimpleDomainItem

                if (listAdapted) {
                    filtered.clear()

                    filteredItems.clear()
                    list.clear()

                    viewEmptyState.visibility = VISIBLE

                } else {
                    viewEmptyState.visibility = INVISIBLE
                }

            } else {
                // No rows at all, for instance an empty domain with the option off, also shows the
                // empty state.
                viewEmptyState.visibility = VISIBLE
            }

            contentView.visibility = GONE

            val locale = Locale.getDefault()
            androidx.savedstate.SavedStateHelpers.logInfoLocalized(
                arrayOf<Any?>(activity?.myPatientOptionStatus?.isEnabled()),
                1,
                locale,
                "updatePatientsList: filter my patients: %s",
                tag
            )
        }
    }

    /**
     * This callback and the device, clear and refresh callbacks below only send a new request; the
     * rows change when the reply reaches onAssignedDevicesByDomainReceived.
     */
    override fun onDeviceDriverEdited(error: ServerError?) {
        activity?.module?.requestAssignedDevicesByDomain()
    }

    override fun onDeviceAttached(
        resource: DeviceInfo?,
        error: ServerError?
    ) {
        super.onDeviceAttached(resource, error)
        activity?.module?.requestAssignedDevicesByDomain()
    }

    override fun onDeviceDetached(
        resource: DeviceInfo?,
        error: ServerError?
    ) {
        super.onDeviceDetached(resource, error)
        activity?.module?.requestAssignedDevicesByDomain()
    }

    override fun onError(message: String?) {
        // An error can arrive before any successful reply, when the lateinit adapter is still
        // unset.
        if (::domainItemsAdapter.isInitialized) {
            domainItemsAdapter.notifyDataSetChanged()
        }
    }

    override fun onClear2() {
        activity?.module?.requestAssignedDevicesByDomain()
    }

    override fun onRefresh() {
        activity?.module?.requestAssignedDevicesByDomain()
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }

    override fun refresh() {
        Logger2.verbose(tag, "onDomainRefresh")

        try {
            activity?.let {
                it.module?.requestAssignedDevicesByDomain()
            }
        } catch (ex: Exception) {
            // Exceptions from sending the request are logged with their message and not rethrown.
            ViewUtils.logError("onDomainRefresh: FATAL ERROR: %s", 1, tag, arrayOf<Any?>(ex.message))
        }
    }

    override fun onServiceBound() {
        Logger2.verbose(tag, "onServiceBound")

        try {
            activity?.let {
                it.module?.let { module ->

                    if (it.serviceHelper.serviceBound) {
                        module.requestAssignedDevicesByDomain()
                    }
                }
            }
        } catch (ex: NullPointerException) {
            // Only NullPointerException is caught here; other exceptions propagate.
            Logger2.error(tag, "Module is null")
        }
    }
}
