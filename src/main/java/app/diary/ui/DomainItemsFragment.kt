/*
 * Shows domain items in a vertical RecyclerView backed by a DomainAdapter that reads allItems. The
 * items come from diaryActivity.drModule.domainItemList. onCreateView loads them at once if the
 * service is already bound, and onServiceBound, onComplete and refresh load them again later.
 * Every load goes through updatePatientsList, which may group items under header rows, refills the
 * lists and switches between the empty, loader and list views. The views are lateinit, so every
 * callback that touches them needs onCreateView to have run first.
 */
package app.diary.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.access.PatientFilter
import app.adapter.DomainAdapter
import app.archive.Logger2
import app.chart.DispatchListener
import app.chart.data.ChartData
import core.DomainItemContainer
import app.collections.ViewUtils
import app.util.MultiHandler
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import java.util.Locale

/**
 * Domain Items fragment
 */
class DomainItemsFragment : BaseDomainFragment() {
    private val tag: String = DomainItemsFragment::class.java.simpleName
    private lateinit var viewEmptyState: View
    private lateinit var loaderView: View
    /**
     * displayItems is a staging copy. allItems is the very list the adapter holds, so it must be
     * cleared and refilled in place, never reassigned.
     */
    private val displayItems = ArrayList<ChartData>()
    val allItems = ArrayList<ChartData>()
    private lateinit var domainItemsView: RecyclerView
    private lateinit var domainItemsAdapter: DomainAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private val itemsHelper = MultiHandler.Companion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger2.debug(tag, "onCreateView")
        val view = inflater.inflate(R.layout.dr_test_results, container, false)

        viewEmptyState = view.findViewById(R.id.emptyView)
        loaderView = view.findViewById(R.id.data_loader)

        domainItemsView = view.findViewById<View>(R.id.parameterList) as RecyclerView
        // The !! throws if there is no activity or it has no patientFormat, so the adapter always
        // starts with a formatter.
        domainItemsAdapter = DomainAdapter(allItems).apply {
            listener = DispatchListener(20, this@DomainItemsFragment)
            formatter = diaryActivity?.patientFormat!!
        }

        layoutManager = LinearLayoutManager(activity).apply {
            orientation = LinearLayoutManager.VERTICAL
            isAutoMeasureEnabled = true
        }

        domainItemsView.layoutManager = layoutManager
        ViewUtils.decorate(domainItemsView)
        domainItemsView.setHasFixedSize(false)
        domainItemsView.adapter = domainItemsAdapter

        diaryActivity?.apply {
            // Items are loaded here only if the module exists and the service is bound; otherwise
            // onServiceBound loads them later. serviceHelper!! throws if that helper is null.
            if (drModule != null && serviceHelper!!.serviceBound) {
                // The adapter's emptyState is overwritten only when anonymized is non-null.
                anonymized?.let { domainItemsAdapter.emptyState = it }
                val domainItemList = drModule?.domainItemList
                updatePatientsList(domainItemList)
            }
        }

        // reset patient filter and search
        diaryActivity?.fileHelper?.apply {
            // The patient filter and search are emptied every time the view is created.
            filterByPatient.clear()
            searchByPatient.clear()
        }

        return view
    }

    override fun onComplete() {
        Logger2.verbose(tag, "onDomainRefresh")
        // Any exception from the update is caught and passed to ViewUtils.logFatal, so a failed
        // refresh does not end the fragment.
        try {
            // update items
            val items = diaryActivity?.drModule?.domainItemList
            updatePatientsList(items)
        } catch (e: Exception) {
            ViewUtils.logFatal(
                "onDomainRefresh: FATAL ERROR: %s",
                1,
                tag,
                arrayOf<Any?>(e.message)
            )
        }

    }

    /**
     * The adapter's emptyState follows the loading flag, and all rows are redrawn so the state
     * shows.
     */
    override fun onLoadingChanged(loading: Boolean) {
        domainItemsAdapter.emptyState = loading
        domainItemsAdapter.notifyDataSetChanged()

    }

    override fun onDataRefresh() {
        diaryActivity?.apply {
            domainItemsAdapter.formatter = patientFormat
            domainItemsAdapter.notifyDataSetChanged()
        }
    }

    override fun onServiceBound() {
        super.onServiceBound()
        Logger2.verbose(tag, "onServiceBound")
        try {
            val domainItemList = diaryActivity?.drModule?.domainItemList
            updatePatientsList(domainItemList)
        } catch (e: NullPointerException) {
            Logger2.error(tag, "Module is null")
        }
    }

    override fun refresh() {
        Logger2.verbose(tag, "refreshDomainItemsList")
        // The list is hidden until updatePatientsList makes it visible again. If that call returns
        // early or throws, the list stays hidden.
        domainItemsView.visibility = View.INVISIBLE
        try {
            val domainItemList = diaryActivity?.drModule?.domainItemList
            updatePatientsList(domainItemList)
        } catch (e: NullPointerException) {
            Logger2.error(tag, "refreshDomainItemsList: module is not available")
        }
    }

    override fun onError(error: String?) {
        domainItemsAdapter.notifyDataSetChanged()
    }

    /**
     * Calling this before onCreateView throws, because the adapter is lateinit.
     */
    fun getDomainItemsAdapter(): DomainAdapter {
        return domainItemsAdapter
    }

    /**
     * A bed's item count changed; the rows are drawn again so they show it.
     */
    fun onDomainItemUpdated(count: Int, item: Any?) {
        // All rows are redrawn; count and item are only written to the log.
        Logger2.verbose(tag, String.format("onDomainItemUpdated: count=%d, item=%s", count, item))
        domainItemsAdapter.notifyDataSetChanged()
    }

    /**
     * A null list logs a warning and changes nothing on screen.
     */
    fun updatePatientsList(items: ArrayList<out DomainItemContainer>?) {
        if (items == null) {
            Logger2.warn(tag, "updatePatientsList:  WARN! patient list is null")
            return
        }
        // Without my-patients mode, items are shown unchanged. Each one must be a ChartData, or
        // the cast when copying into displayItems throws.
        var filteredItems: ArrayList<*> = items
        // In my-patients mode the "assigned to me" header always comes first, even when no item is
        // assigned. The filter mode then decides which other groups follow.
        if (diaryActivity?.myPatientOptionStatus?.isEnabled!!) {
            filteredItems = ArrayList<DomainItemContainer>()
            val unassignedItems = ArrayList<ChartData>()
            filteredItems.clear()
            val assignedToMeLabel = SimpleDomainItem(getString(R.string.assigned_to_me))
            val assignedToMe = ChartData(assignedToMeLabel)
            filteredItems.add(assignedToMe)
            if (itemsHelper.hasAssignedToMe(items)) {
                itemsHelper.filterAssignedToMe(items, filteredItems)
            }
            // A null mode, or any mode other than the three handled, leaves only the
            // assigned-to-me group.
            val patientFilterMode = diaryActivity?.myPatientsMode?.target as PatientFilter?
            when (patientFilterMode) {
                // ALL appends up to two more groups, each with its header only if matching items
                // exist. Example: one assigned, two unassigned and no disconnected items give the
                // rows header, item, header, item, item.
                PatientFilter.ALL -> {
                    if (itemsHelper.hasUnassigned(items)) {
                        val unassignedLabel = SimpleDomainItem(getString(R.string.unassigned))
                        val unassigned = ChartData(unassignedLabel)
                        filteredItems.add(unassigned)
                        itemsHelper.filterUnassigned(items, filteredItems)
                    }
                    if (itemsHelper.hasDisconnected(items)) {
                        val disconnectedLabel = SimpleDomainItem(getString(R.string.disconnected))
                        val disconnected = ChartData(disconnectedLabel)
                        filteredItems.add(disconnected)
                        itemsHelper.filterDisconnected(items, filteredItems)
                    }
                }
                // Only the unassigned group follows the assigned-to-me group.
                PatientFilter.UNASSIGNED -> {
                    if (itemsHelper.hasUnassigned(items)) {
                        val unassignedLabel = SimpleDomainItem(getString(R.string.unassigned))
                        val unassigned = ChartData(unassignedLabel)
                        filteredItems.add(unassigned)
                        itemsHelper.filterUnassigned(items, filteredItems)
                    }
                }
                // Only the disconnected group follows the assigned-to-me group.
                PatientFilter.DISCONNECTED -> {
                    if (itemsHelper.hasDisconnected(items)) {
                        val disconnectedLabel = SimpleDomainItem(getString(R.string.disconnected))
                        val disconnected = ChartData(disconnectedLabel)
                        filteredItems.add(disconnected)
                        itemsHelper.filterDisconnected(items, filteredItems)
                    }
                }
                else -> {
                }
            }
        }
        // Both lists are cleared first, so repeated updates replace the rows instead of adding to
        // them.
        displayItems.clear()
        allItems.clear()
        for (item in filteredItems) displayItems.add(item as ChartData)
        for (item in displayItems) allItems.add(item)

        // refresh list to show state
        domainItemsAdapter.notifyDataSetChanged()
        // show empty view if needed
        viewEmptyState.visibility = if (displayItems.size > 0)
            // The count includes header rows. In my-patients mode the assigned-to-me header is
            // always present, so the empty view shows only when that mode is off and the list is
            // empty.
            View.INVISIBLE else View.VISIBLE
        // hide loader
        loaderView.visibility = View.GONE
        // display list container
        domainItemsView.visibility = View.VISIBLE
        // Logs whether the my-patients filter was on for this update; the value is null when there
        // is no activity.
        Logger2.debug(
            tag,
            String.format(
                Locale.getDefault(),
                "updatePatientsList: filter my patients: %s",
                diaryActivity?.myPatientOptionStatus?.isEnabled
            )
        )
    }


}
