/*
 * Shows the monitored beds as a RecyclerView of bed summaries, with a first tab for all beds and a
 * second tab for alert-level beds only. It also supports an optional "my patients" grouping,
 * optional unit sections and text filter chips. Event callbacks from the base fragment either
 * patch a single row with a payload, finding its index through bedPositions, or rebuild the whole
 * list through refreshPatientsList and updatePatientsList. A rebuild runs a fixed pipeline:
 * grouping, hiding beds, the tab filter, unit sectioning, the text filters, building summaries,
 * remapping positions, and then updating the tab counter, the bar icon and the empty view.
 * onCreateView must run before most methods, because the views, tabs and adapter are lateinit or
 * dereferenced with !!.
 */
package app.fennelia.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import app.collections.ViewUtils
import app.backpress.EquivalenceMatcher
import app.backpress.BedSummaryItem
import app.backpress.DeviceItem
import app.tasks.QueryFilter
import app.tasks.ViewSlot
import app.util.MultiHandler
import device.Bed
import device.Device
import device.ListSorter
import app.access.PatientFilter
import core.DomainItemContainer
import alarm.AddTechnicalAlarmsRequest
import alarm.AlarmListResponse
import app.error.ServerError
import app.error.ErrorInfo
import app.state.RunState
import alarm.AlarmEvent
import app.archive.Logger2
import core.BedInfo
import core.SimpleDomainItem
import settings.QuareriaSettings
import app.listeners.CheckedChangeListener
import app.vitalsigns.dataset.TabSelectionListener
import app.deviceinfo.DeviceIconProvider
import app.dataset.Tools
import app.version3.DeviceType
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import fennelia.ui.BedSummaryAdapter
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Overrides BaseSCMFragment callbacks so that bed, alarm, status and domain events reach the list;
 * activity here exposes scmModule and communicationModule.
 */
class PatientsFragment : BaseSCMFragment() {

    /**
     * Supplies the icon provider, context and config for every BedSummaryItem built in
     * updatePatientsList, so it is created in onCreateView before the first fill.
     */
    lateinit var alarmHelper: EquivalenceMatcher
    val alarmHelper2 = MultiHandler(1)
    lateinit var patientsList: RecyclerView
    lateinit var patientsAdapter: BedSummaryAdapter
    /**
     * Captured from tab positions 0 and 1 in onCreateView; the first tab is where text filters
     * apply, and the second keeps only alert-level beds and header rows.
     */
    var firstTab: TabLayout.Tab? = null
    var secondTab: TabLayout.Tab? = null
    lateinit var tabLayout: TabLayout
    /**
     * When true and the domain cache is non-empty, updatePatientsList sections beds by unit;
     * dismissDialog only rebuilds while this is true.
     */
    var showUnitAssignments: Boolean = false

    /**
     * Rebuilt from scratch on every updatePatientsList call; it holds beds and header text rows in
     * display order, and it decides whether the empty view is shown.
     */
    val visibleBeds = ArrayList<Bed>()
    /**
     * Filter expressions that must all match for a bed to stay on the first tab; showProgress
     * clears them, as does refreshFilterVisibility when no chips exist.
     */
    val filterTexts = ArrayList<String>()

    lateinit var filterChips: ChipGroup
    lateinit var myPatientsChip: Chip
    lateinit var myPatientsRow: LinearLayout
    lateinit var myPatientsHint: View
    /**
     * Set by showProgress when any chip was checked; it is consumed once, right after the next
     * adapter rebuild.
     */
    var scrollToTopPending = false
    /**
     * Dereferenced with !! in updatePatientsList whenever showUnitAssignments is true.
     */
    var domainModule: DomainModule? = null
    lateinit var emptyContainer: FrameLayout
    /**
     * Maps a bed id to the adapter index of its summary, with header rows left out. It is rebuilt
     * after each full update and is only trusted after the bed id at that index is re-checked.
     */
    val bedPositions = HashMap<String, Int>()

    override fun onAlarmTabReset() {
        secondTab!!.select()
    }

    override fun onModuleLoaded(bedInfo: BedInfo) {
        Logger2.verbose("o", "onBedInfoUpdate: bed=$bedInfo")
    }

    override fun onAnonymizeStatusChange(hide: Boolean) {
        super.onAnonymizeStatusChange(hide)
        patientsAdapter.hidePatientNames = hide
    }

    override fun onAcquisitionUpdate(
        error: ServerError?,
        bed: Bed?,
        device: Device?,
        alarms: ArrayList<*>
    ) {
        // Drops failed or bed-less updates, and any call that arrives before the views exist or
        // after the fragment is detached.
        if (error != null || bed == null || !isAdded || activity == null || !::patientsList.isInitialized) return
        val tab = firstTab
        if (tab == null || secondTab == null) return

        // With text filters active on the first tab, a parameter change can change whether a bed
        // matches, so a row patch is not enough and the filters must run again.
        if (tab.isSelected && filterTexts.isNotEmpty()) {
            refreshPatientsList()
            return
        }

        if (!::patientsAdapter.isInitialized) return
        val adapter = patientsAdapter
        val bedId = bed.getBedId()
        if (bedId == null || bedId.isEmpty()) return

        // A bed that is not listed only triggers a rebuild if it would be shown on the first tab,
        // which lets a newly visible bed appear.
        val index = bedPositions[bedId]
        if (index == null) {
            if (isCommunicatingBed(bedId)) {
                refreshPatientsList()
            }
            return
        }

        // Confirms that the cached index still holds the same real bed before patching it. For
        // example, bedPositions["B7"]=3 and items[3] having id "B7" gives notifyItemChanged(3,
        // payload), which rebinds only the parameters.
        val currentItems = ArrayList(adapter.items)
        if (index >= 0 && index < currentItems.size) {
            val item = currentItems[index]
            if (item != null) {
                val bedItem = item.bed
                if (bedItem.item !is SimpleDomainItem) {
                    if (bedId == bedItem.getBedId()) {
                        // Bounds are re-checked against the live adapter list, not the copy, just
                        // before notifying.
                        if (index >= 0 && index < adapter.items.size) {
                            adapter.notifyItemChanged(index, "PARAMETERS_UPDATE_PAYLOAD")
                        }
                        return
                    }
                }
            }
        }

        // Reached when the cached index is out of range, points at a header, or holds another bed;
        // a full rebuild then realigns bedPositions.
        if (isCommunicatingBed(bedId)) {
            refreshPatientsList()
        }
    }

    override fun refresh() {
        Logger2.verbose("o", "onMyPatientModeChange")
        refreshPatientsList()
    }

    /**
     * Resets the filters: texts are cleared and the chips are recreated unchecked. If any chip had
     * been checked, it also shows a message and schedules a scroll to the top after the rebuild.
     */
    override fun showProgress() {
        val checkedIds = filterChips.checkedChipIds
        if (!checkedIds.isEmpty()) {
            scrollToTopPending = true
            activity.connectionHelper.showMessage(
                ContextCompat.getString(requireContext(), R.string.running_my_patients_filter),
                null
            )
        }
        filterTexts.clear()
        rebuildChips()
        refreshFilterVisibility()
        refreshPatientsList()
    }

    override fun hideProgress() {
        // Only re-syncs the "my patients" chip, row and hint with the current settings.
        updateMyPatientsControls()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger2.debug("o", "onCreateView")
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.list_of_patients, container, false)

        tabLayout = view.findViewById(R.id.tab_layout)
        // Tab changes are routed through TabSelectionListener back to this fragment.
        tabLayout.addOnTabSelectedListener(TabSelectionListener(4, this))
        // The layout must have at least two tabs, since later code dereferences both tabs with !!.
        firstTab = tabLayout.getTabAt(0)
        secondTab = tabLayout.getTabAt(1)

        filterChips = view.findViewById(R.id.filter_chips)
        myPatientsChip = view.findViewById(R.id.chip_my_patients)
        myPatientsChip.setOnCheckedChangeListener(CheckedChangeListener(1, this))
        myPatientsRow = view.findViewById(R.id.patients_my_patients_row)
        myPatientsHint = view.findViewById(R.id.my_patients_hint)
        patientsList = view.findViewById(R.id.patients_list)
        emptyContainer = view.findViewById(R.id.patients_empty_container)

        val mainActivity = activity
        val scmModule = mainActivity.scmModule
        // Built before any list fill because updatePatientsList reads its icon provider, context
        // and config.
        alarmHelper = EquivalenceMatcher(scmModule.formatCache, mainActivity, scmModule.settings)

        val adapter = BedSummaryAdapter()
        patientsAdapter = adapter
        // Adapter flags are set before the first updatePatientsList call so the first rows bind
        // with them.
        adapter.nightMode = QuareriaSettings.getInstance(context).duhTheme
        patientsAdapter.patientNameFormatter = mainActivity?.patientFormat

        // The first fill only happens when the service is bound; otherwise the list waits for a
        // later status or update callback.
        if (mainActivity != null) {
            val loadedModule = mainActivity.scmModule
            if (loadedModule != null && mainActivity.serviceHelper.serviceBound) {
                patientsAdapter.showAlarmIcons = loadedModule.isAlarmFilterEnabled()
                updatePatientsList(activity.scmModule.bedList)
            }
        }

        val clickListener = DispatchListener(0, this)
        Logger2.verbose("z", "setPatientItemClickListener: ${DispatchListener::class.java.simpleName}")
        patientsAdapter.listener = clickListener

        // Orientation 1 is RecyclerView.VERTICAL.
        patientsList.layoutManager = LinearLayoutManager(getActivity()).apply {
            orientation = 1
            isAutoMeasureEnabled = true
        }
        ViewUtils.setupRecyclerView(patientsList)
        patientsList.setHasFixedSize(false)
        patientsList.adapter = patientsAdapter
        // Disables item animations, so payload patches and full rebuilds redraw without change
        // animations.
        patientsList.itemAnimator = null

        // With the service bound, the list is filled again here after the adapter is attached, now
        // with the anonymization flag applied.
        val mainActivity2 = activity
        if (mainActivity2 != null) {
            val readyModule = mainActivity2.scmModule
            if (readyModule != null) {
                if (mainActivity2.serviceHelper.serviceBound) {
                    patientsAdapter.hidePatientNames = mainActivity2.anonymized
                    updatePatientsList(readyModule.bedList)
                }
                val alarmModule = activity.scmModule
                // If any bed is alarmed when the view is created, the fragment opens on the second
                // tab and logs a clinical event with the current notification group summary.
                if (alarmModule.countAlarmBeds() > 0) {
                    secondTab!!.select()
                    val notificationItem = alarmModule.currentNotifGroupData()
                    if (notificationItem != null) {
                        DGMClinicalLogHelper.sendClinicalEvent(
                            activity.scmModule,
                            DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_SCM_WITH_ACTIVE_ALARMS,
                            notificationItem.getSummary()
                        )
                    }
                }
            }
        }

        // Chips are built before the visibility check, because refreshFilterVisibility hides and
        // clears the group when it has no children.
        rebuildChips()
        refreshFilterVisibility()
        updateMyPatientsControls()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Anonymization may have changed while the fragment was paused, so it is read again here.
        patientsAdapter.hidePatientNames = activity.anonymized
    }

    override fun onPause() {
        super.onPause()
        ViewUtils.logParts("onPause {", javaClass.simpleName, "}", "o")
    }

    override fun onComplete() {
        Logger2.verbose("o", "onDomainRefresh")
        refreshPatientsList()
    }

    override fun setReadOnly(readOnly: Boolean) {
        patientsAdapter.showAlarmIcons = readOnly
    }

    override fun handleRequest(response: AlarmListResponse, error: ServerError?) {
        super.handleRequest(response, error)
        // Rebuilds only when the response has alarms that are displayable, visible or checked;
        // otherwise the list is left as it is.
        if (response.hasDisplayableAlarms() || response.hasVisibleAlarms() || response.hasCheckedAlarms()) {
            refreshPatientsList()
        }
    }

    override fun handleAlarms(response: AddTechnicalAlarmsRequest, error: ServerError?) {
        super.handleAlarms(response, error)
        // Checked alarms with a flagged alarm close the view instead of rebuilding the list;
        // without a flagged alarm the list is rebuilt.
        if (response.hasDisplayableAlarms() || response.hasVisibleAlarms()) {
            refreshPatientsList()
        } else if (response.hasCheckedAlarms()) {
            if (response.hasFlaggedAlarm()) {
                handleCloseViewForTechnicalAlarm()
            } else {
                refreshPatientsList()
            }
        }
    }

    override fun showDeviceDetails(alarm: AlarmEvent?, error: ErrorInfo?) {
        // A null alarm gives a null bedId, the lookup misses, and the whole list is rebuilt. A
        // known bed only gets its alarm status rebound through the payload.
        val bedId = alarm?.bedId
        val index = bedPositions[bedId]
        if (index == null) {
            refreshPatientsList()
            return
        }
        val adapter = patientsAdapter
        if (index >= 0 && index < adapter.items.size) {
            adapter.notifyItemChanged(index, "ALARM_STATUS_UPDATE_PAYLOAD")
        }
    }

    override fun onBedsStatusReceived(error: ServerError?) {
        ViewUtils.logValue(error, "onSCMBedsStatusReceived: error=", "o")
        if (error == null) {
            // A NullPointerException here is logged as "module is not available" instead of being
            // propagated.
            try {
                updatePatientsList(activity.scmModule.bedList)
            } catch (e: NullPointerException) {
                Logger2.info("o", "module is not available")
            }
        }
    }

    /**
     * Takes the full bed list and rebuilds visibleBeds, the adapter items and bedPositions, then
     * updates the tab counter, the bar alarm icon and the empty view.
     */
    fun updatePatientsList(patients: ArrayList<Bed>) {
        var items: ArrayList<Bed> = patients
        val isSecondTabSelected = secondTab!!.isSelected
        val areMyPatientsOnly = activity.getMyPatientOptionStatus().isEnabled()
        val shouldSortByUnit = showUnitAssignments
        // Thanks to short-circuit evaluation, domainModule is only dereferenced when unit
        // sectioning is switched on.
        val shouldShowUnitHeaders = shouldSortByUnit && !domainModule!!.cache.isNullOrEmpty()

        Logger2.verbose(
            "o",
            String.format(
                "updatePatientsList: DEBUG: bed alarmed_LocalFault: %s",
                activity.communicationModule.localAlarmList()
            )
        )

        // Builds a grouped copy of the list: a "my patients" header, the beds assigned to me, then
        // optional groups. The patients list passed in is not modified.
        if (areMyPatientsOnly) {
            items = ArrayList(patients.size)
            val filteredItems = ArrayList<Bed>()
            items.clear()
            items.add(Bed(SimpleDomainItem(getString(R.string.my_patients_section))))
            if (MultiHandler.hasAssignedToMe(patients)) {
                MultiHandler.filterAssignedToMe(patients, items as ArrayList<DomainItemContainer>)
            }

            // Ordinals 2 and 4 add the unassigned group, 3 and 4 add the disconnected group, so 4
            // adds both.
            val patientFilter = (activity.getMyPatientsMode().target as PatientFilter).ordinal

            if (patientFilter == 2 || patientFilter == 4) {
                if (MultiHandler.hasUnassigned(patients)) {
                    // On the second tab, a group header is added only if the group holds an
                    // alert-level bed. For example, if every unassigned bed is normal, no header
                    // is added and those beds are removed later by the tab filter.
                    if (isSecondTabSelected) {
                        filteredItems.clear()
                        MultiHandler.filterUnassigned(patients, filteredItems as ArrayList<DomainItemContainer>)
                        if (containsIntAlarm(filteredItems)) {
                            items.add(Bed(SimpleDomainItem(getString(R.string.patient_section_intermediate_alarms))))
                        }
                    } else {
                        items.add(Bed(SimpleDomainItem(getString(R.string.patient_section_intermediate_alarms))))
                    }
                    MultiHandler.filterUnassigned(patients, items as ArrayList<DomainItemContainer>)
                }
            }

            if (patientFilter == 3 || patientFilter == 4) {
                if (MultiHandler.hasDisconnected(patients)) {
                    if (isSecondTabSelected) {
                        filteredItems.clear()
                        MultiHandler.filterDisconnected(patients, filteredItems as ArrayList<DomainItemContainer>)
                        if (containsIntAlarm(filteredItems)) {
                            items.add(Bed(SimpleDomainItem(getString(R.string.patient_section_reserved))))
                        }
                    } else {
                        items.add(Bed(SimpleDomainItem(getString(R.string.patient_section_reserved))))
                    }
                    MultiHandler.filterDisconnected(patients, items as ArrayList<DomainItemContainer>)
                }
            }
        }

        // 1st pass, find text and non-technical-alarmed beds
        val initialFiltered = ArrayList<Bed>(items.size)
        for (i in 0 until items.size) {
            val bed = items[i]
            if (!isTextRow(bed)) {
                val bedId = bed.getBedId()
                // Beds the communication module hides are dropped before counting, so they neither
                // raise the alarm count nor appear on either tab.
                if (activity.communicationModule.shouldShow(bedId)) {
                    initialFiltered.add(bed)
                } else {
                    Logger2.warn("o", "refreshBedList: detected technical alarm. Not showing bed: $bed")
                }
            } else {
                initialFiltered.add(bed)
            }
        }

        // 2nd pass, count alarmed beds
        var alarmedCount = 0
        for (bed in initialFiltered) {
            // The count is taken before the tab and text filters, so the tab label reflects every
            // shown alarmed bed, not just the filtered ones.
            if (bed.status.isAlertLevel()) alarmedCount++
        }

        visibleBeds.clear()
        // On the second tab, with no alarmed bed, even the header rows are dropped, so the empty
        // view appears.
        if (isSecondTabSelected) {
            if (alarmedCount != 0) {
                for (bed in initialFiltered) {
                    if (bed.status.isAlertLevel() || isTextRow(bed)) {
                        visibleBeds.add(bed)
                    }
                }
            }
        } else {
            visibleBeds.addAll(initialFiltered)
        }

        // Section by unit if required
        if (shouldShowUnitHeaders) {
            val currentDomainModuleMap = domainModule!!.cache
            val unassignedOrSimple = ArrayList<Bed>()
            val sectionedBeds = ArrayList<Bed>(visibleBeds.size)

            // Beds whose unitId is a key in the domain cache are collected, sorted with ListSorter
            // and moved to the top under a new header. Text rows and other beds follow in their
            // previous order. If no bed matches a unit, the list is left unchanged.
            for (bed in visibleBeds) {
                if (!isTextRow(bed)) {
                    // A bed whose item has no bed, or whose unit code is not in the cache, keeps
                    // its place after the sorted block.
                    val matchId = bed.item.bed?.uniteCode
                    if (matchId != null && currentDomainModuleMap[matchId] != null) {
                        unassignedOrSimple.add(bed)
                        continue
                    }
                }
                sectionedBeds.add(bed)
            }

            if (unassignedOrSimple.isNotEmpty()) {
                // Sorted with a ListSorter built over the same domain cache.
                Collections.sort(unassignedOrSimple, ListSorter(currentDomainModuleMap, 1))
                // One extra slot is reserved for the section header.
                val totalList = ArrayList<Bed>(visibleBeds.size + 1)
                totalList.add(Bed(SimpleDomainItem(getString(R.string.unassigned_patients_section))))
                totalList.addAll(unassignedOrSimple)
                totalList.addAll(sectionedBeds)
                visibleBeds.clear()
                visibleBeds.addAll(totalList)
            }
        }

        // Filter by text filters
        if (filterTexts.isNotEmpty() && !isSecondTabSelected) {
            val finalFiltered = ArrayList<Bed>(visibleBeds.size)
            for (bed in visibleBeds) {
                if (isTextRow(bed)) {
                    finalFiltered.add(bed)
                } else {
                    var shouldAdd = true
                    if (filterTexts.isNotEmpty()) {
                        // Filters are combined with AND: the first failing filter excludes the bed
                        // and stops the loop. A null or empty filter text leaves matches true and
                        // passes.
                        for (filterText in filterTexts) {
                            var matches = true
                            if (filterText != null && filterText.isNotEmpty()) {
                                val devices = bed.getDevicesList()
                                // A filter with no placeholder matched by Bed.PLACEHOLDER_PATTERN
                                // never matches, so such a filter hides every bed.
                                val matcher = Bed.PLACEHOLDER_PATTERN.matcher(filterText)
                                val paramsToFind = HashSet<String>()
                                while (matcher.find()) {
                                    paramsToFind.add(matcher.group(0))
                                }
                                if (paramsToFind.isEmpty()) {
                                    matches = false
                                } else {
                                    val foundParams = HashMap<String, ArrayList<String>>(paramsToFind.size)
                                    for (i in 0 until devices.size) {
                                        // Placeholder values are collected across all of the bed's
                                        // devices; if none are found, the bed fails this filter.
                                        Bed.collectPlaceholderValues(devices[i], paramsToFind, foundParams)
                                    }
                                    if (foundParams.isEmpty()) {
                                        matches = false
                                    } else {
                                        // The parsed QueryFilter is cached per bed, keyed by the
                                        // filter text. A null parsed filter or an exception during
                                        // evaluation counts as no match.
                                        val queryCache = bed.queryCache
                                        var query = queryCache[filterText]
                                        if (query == null) {
                                            query = QueryFilter(filterText)
                                            queryCache[filterText] = query
                                        }
                                        try {
                                            matches = query.parsedFilter?.matches(foundParams) == true
                                        } catch (e: Exception) {
                                            matches = false
                                        }
                                    }
                                }
                            }
                            if (!matches) {
                                shouldAdd = false
                                break
                            }
                        }
                    }
                    if (shouldAdd) {
                        finalFiltered.add(bed)
                    }
                }
            }
            visibleBeds.clear()
            visibleBeds.addAll(finalFiltered)
        }

        // Update UI adapter
        if (::patientsAdapter.isInitialized) {
            // Before the adapter exists, the filtering, tab label and bar icon still run, but no
            // rows or positions are built.
            val mapper = alarmHelper
            val bedSummaries = ArrayList<BedSummaryItem>()
            for (bed in visibleBeds) {
                val iconProvider = mapper.iconProvider
                val summary = BedSummaryItem(bed, iconProvider, mapper.context, mapper.config)
                val rows = ArrayList<Device>()
                // Infusion channels "0" are main devices; the other channels are merged into them
                val mainDevices = LinkedHashMap<Any?, Device>()
                val subDevices = LinkedHashMap<Any?, Device>()
                for (device in bed.getDevicesList()) {
                    if (Tools.parseType(device.category) == DeviceType.INFUSION) {
                        if (device.number == "0") {
                            mainDevices[device.getDeviceId()] = device
                        } else {
                            subDevices[device.getKey()] = device
                        }
                    } else {
                        rows.add(device)
                    }
                }
                for (device in subDevices.values) {
                    // A sub-channel is nested under the main channel that has the same device id.
                    // For example, a sub with id "P1" joins the "0" channel with id "P1", while a
                    // sub with id "P3" and no main channel becomes its own row.
                    val mainDevice = mainDevices[device.getDeviceId()]
                    if (mainDevice != null) {
                        mainDevice.addChildDevice(device)
                        continue
                    }
                    rows.add(device)
                }
                // Main infusion devices follow the other rows in first-seen order. A later main
                // channel with a duplicate device id replaces the earlier one, and the same
                // happens for sub-channels with a duplicate key.
                if (mainDevices.isNotEmpty()) {
                    rows.addAll(mainDevices.values)
                }
                for (device in rows) {
                    val row = DeviceItem(device)
                    row.iconRes = iconProvider.getIconRes(device.category)
                    val params = device.observations
                    // Parameters are set only when the device has observations.
                    if (!params.isEmpty()) {
                        row.setParams(params)
                    }
                    summary.rows.add(row)
                }
                bedSummaries.add(summary)
            }

            val adapter = patientsAdapter
            val adapterItems = adapter.items
            // The adapter items are replaced in place and the whole list is notified; bedPositions
            // is rebuilt afterwards to match.
            adapterItems.clear()
            adapterItems.addAll(bedSummaries)
            adapter.notifyDataSetChanged()

            if (scrollToTopPending) {
                patientsList.scrollToPosition(0)
                scrollToTopPending = false
            }

            bedPositions.clear()
            for (x in 0 until bedSummaries.size) {
                val summary = bedSummaries[x]
                val inner = summary.bed
                // Header rows are skipped, so [header, B1, B2] maps B1 to 1 and B2 to 2.
                if (inner.item !is SimpleDomainItem) {
                    bedPositions[inner.getBedId()] = x
                }
            }
        }

        Logger2.verbose(
            "o",
            String.format(
                Locale.getDefault(),
                "updatePatientsList: intAlarms=%d, filter my patients: %s",
                alarmedCount,
                areMyPatientsOnly
            )
        )

        updateAlarmCounterTabLabel(tabLayout, secondTab, alarmedCount)

        if (alarmedCount > 0) {
            activity.barView?.setAlarmImage()
        } else {
            activity.barView?.resetAlarms()
        }

        // An empty list, or one made only of header rows, counts as empty. For example, "my
        // patients" mode with nobody assigned yields just [header] and shows the empty view.
        var onlyText = true
        if (visibleBeds.isNotEmpty()) {
            for (bedItem in visibleBeds) {
                if (!isTextRow(bedItem)) {
                    onlyText = false
                    break
                }
            }
        }

        if (onlyText) {
            // View visibility values: 0 is VISIBLE, 4 is INVISIBLE, 8 is GONE.
            emptyContainer.visibility = 0
            patientsList.visibility = 4
        } else {
            emptyContainer.visibility = 8
            patientsList.visibility = 0
        }
    }

    override fun dismissDialog() {
        Logger2.verbose("o", "updateUserUniteAssignmentsReceived")
        // A rebuild is needed only while unit sectioning uses the assignments.
        if (showUnitAssignments) {
            refreshPatientsList()
        }
    }

    fun refreshPatientsList() {
        Logger2.verbose("o", "refreshPatientsList")
        // The list is set to INVISIBLE first; updatePatientsList makes it VISIBLE again only when
        // real bed rows remain, and it stays hidden if the NullPointerException path is taken.
        patientsList.visibility = 4
        try {
            updatePatientsList(activity.scmModule.bedList)
        } catch (e: NullPointerException) {
            Logger2.info("o", "module is not available")
        }
    }

    override fun onError(error: String?) {
        ViewUtils.logConcat("onPatientEdited: patient=", error, "o")
    }

    override fun updateStatus(
        error: ServerError?,
        bedId: String?,
        status: RunState?,
        detail: String?,
        number: Int
    ) {
        super.updateStatus(error, bedId, status, detail, number)
        Logger2.verbose(
            "o",
            String.format(
                Locale.getDefault(),
                "onSCMBedUpdate: error=%s, bedId=%s, status=%s, alarmCount=%d",
                error,
                bedId,
                status,
                number
            )
        )
        // Any successful bed update rebuilds the whole list; an error is only logged.
        if (error == null) {
            try {
                updatePatientsList(activity.scmModule.bedList)
            } catch (e: NullPointerException) {
                Logger2.info("o", "module is not available")
            }
        } else {
            Logger2.error("o", "onSCMBedUpdate: ERROR!! $error")
        }
    }

    override fun addDevices(error: ErrorInfo?, devices: ArrayList<*>) {
    }

    override fun updateDevices(error: ErrorInfo?, devices: ArrayList<*>) {
    }

    override fun showItems(items: ArrayList<*>) {
    }

    /**
     * The chip and row show only when the availability setting is not 1 and the "my patients"
     * option is enabled. The chip is checked exactly when the availability is 2, and the hint is
     * hidden on the second tab.
     */
    fun updateMyPatientsControls() {
        val mainActivity = activity
        val myPatientMode = mainActivity.scmModule.settings!!.uniteAssignFilterAvailability

        if (myPatientMode != 1 && mainActivity.getMyPatientOptionStatus().isEnabled()) {
            myPatientsChip.visibility = 0
            myPatientsChip.isCheckable = true
            myPatientsChip.isChecked = activity.scmModule.settings!!.uniteAssignFilterAvailability == 2

            myPatientsRow.visibility = 0
            if (secondTab!!.isSelected) {
                myPatientsHint.visibility = 8
            } else {
                myPatientsHint.visibility = 0
            }
        } else {
            // Unchecking the chip before making it non-checkable clears the check while the chip
            // can still change state.
            myPatientsChip.isChecked = false
            myPatientsChip.isCheckable = false
            myPatientsChip.visibility = 8
            myPatientsRow.visibility = 8
            myPatientsHint.visibility = 8
        }
    }

    /**
     * Creates one chip per ViewSlot, with the chip id taken from slot.viewId so checked ids map
     * back to slots. Removing the old views first keeps rebuilds from duplicating chips.
     */
    fun rebuildChips() {
        filterChips.removeAllViews()
        filterChips.clearCheck()
        @Suppress("UNCHECKED_CAST")
        val slots = activity.scmModule.dashboardFilters.second as ArrayList<ViewSlot>
        if (slots.isNotEmpty()) {
            for (slot in slots) {
                val chip = layoutInflater.inflate(R.layout.item_patient_filter_chip, filterChips, false) as Chip
                chip.id = slot.viewId
                chip.text = slot.label
                chip.setOnCheckedChangeListener(SelectionListener(this, slot))
                filterChips.addView(chip)
            }
        }
    }

    fun refreshFilterVisibility() {
        // With no chips, the filters are cleared and the group is hidden; the tab check that
        // follows still makes the group visible whenever the first tab is selected.
        if (filterChips.childCount == 0) {
            filterTexts.clear()
            filterChips.removeAllViews()
            val chipGroup = filterChips
            chipGroup.clearCheck()
            filterChips.visibility = 8
        }
        if (firstTab!!.isSelected) {
            filterChips.visibility = 0
        } else if (secondTab!!.isSelected) {
            filterChips.visibility = 8
        }
    }

    /**
     * Used to decide whether an update for an unlisted or stale bed should trigger a full rebuild:
     * this needs a non-empty id, the first tab selected, and a bed the communication module shows.
     */
    fun isCommunicatingBed(bedId: String): Boolean {
        return !bedId.isEmpty() && firstTab?.isSelected == true &&
            activity?.communicationModule?.shouldShow(bedId) == true
    }

    companion object {
        const val DEFAULT_POSITION = 0

        @JvmStatic
        fun containsIntAlarm(items: ArrayList<Bed>): Boolean {
            for (bed in items) {
                if (bed.status.isAlertLevel()) return true
            }
            return false
        }

        @JvmStatic
        fun isTextRow(item: Bed?): Boolean {
            return item != null && item.item is SimpleDomainItem
        }
    }
}
