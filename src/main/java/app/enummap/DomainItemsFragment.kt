/*
 * Shows the module's patients (domain items) in a RecyclerView and loads per-patient alarm
 * statistics into the adapter. Each reload path (service bound, resume, domain refresh,
 * my-patients mode change) does the same steps in order: it marks the adapter as loading, clears
 * its chart cache, rebuilds the rows through updatePatientsList and asks the module for all alarm
 * history. The result arrives in showEventStats, which fills chartDataByKey and redraws.
 * updatePatientsList can regroup items into sections under header rows before copying them into
 * itemsCopy, the list the adapter was built with. onCreateView must run before any other member
 * that touches the lateinit adapter, list or empty-state view.
 */
package app.enummap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.access.PatientFilter
import app.adapters.domain.DomainAdapter
import app.archive.Logger2
import app.cynelio.domain.EventDispatcher
import app.carousel.TaskRunnable
import app.collections.ViewUtils
import app.error.ServerError
import domain.ValueFormatterAdapter
import app.motion.MotionUtils
import app.prefs.AppPreferences
import app.util.ToastUtils
import app.util.MultiHandler
import alarms.StateHolder
import com.dorsaza.app.digistatmobile.R
import core.DomainItemContainer
import core.SimpleDomainItem
import alarmstats.PelleTix
import settings.QuareriaSettings
import java.util.Locale

class DomainItemsFragment : PatientFragmentBase() {
    private val TAG: String = DomainItemsFragment::class.java.getSimpleName()
    private lateinit var domainItemsAdapter: DomainAdapter
    private lateinit var domainItemsView: RecyclerView
    /**
     * This list is handed to DomainAdapter in onCreateView and is only ever cleared and refilled
     * in place, so the adapter sees new rows without being rebuilt.
     */
    private val itemsCopy = ArrayList<DomainItemContainer>()
    /**
     * Working list of the current rows. Each entry is re-added to itemsCopy with !!, so a null row
     * would throw there.
     */
    private val items = ArrayList<ValueFormatterAdapter?>()
    private lateinit var layoutManager: LinearLayoutManager
    private val patientFilter = MultiHandler(1)
    /**
     * Chart renderer shared with the adapter through chartRenderer. Its primary comes from the
     * module's chart config or from an incoming alarm, and its secondary from
     * MotionUtils.getChartManager.
     */
    private val httpClient = StatsChartRenderer()
    private lateinit var viewEmptyState: View

    fun getDomainItemsAdapter(): DomainAdapter {
        return this.domainItemsAdapter
    }

    /**
     * An exception is logged, not propagated. If it happens after the first line, the adapter
     * stays in its loading state and the chart cache stays empty.
     */
    override fun onDomainRefresh() {
        Logger2.verbose(this.TAG, "onDomainRefresh")
        try {
            getDomainItemsAdapter().loading = true
            getDomainItemsAdapter().chartDataByKey.clear()
            updatePatientsList(this.activity?.module?.alarmItems)
            this.activity?.module?.requestAllAlarmHistory()
        } catch (e: Exception) {
            ViewUtils.logError(
                "onDomainRefresh: FATAL ERROR: %s", 1,
                this.TAG, arrayOf<Any?>(e.message)
            )
        }
    }

    override fun onAnonymizeChanged(anonymized: Boolean) {
        this.getDomainItemsAdapter().showPlaceholder = anonymized
        this.getDomainItemsAdapter().notifyDataSetChanged()
    }

    override fun onPatientFormatChange() {
        this.getDomainItemsAdapter().detailBinder = this.activity!!.patientFormat
        this.getDomainItemsAdapter().notifyDataSetChanged()
    }

    /**
     * Loading ends on success and on failure alike. On error no chart data is added, so the cache
     * cleared by the reload stays empty, and a toast shows the server message if the fragment is
     * attached.
     */
    override fun showEventStats(patientEventStatsList: ArrayList<*>, error: ServerError?) {
        this.getDomainItemsAdapter().loading = false
        if (error == null) {
            // The cast is unchecked, so a non-PelleTix element throws ClassCastException inside
            // the loop. When two stats share a patientRef, the later one replaces the earlier one
            // in the map.
            for (pelleTix in patientEventStatsList as ArrayList<PelleTix>) {
                // Chart data is stored under each stats' patient reference.
                this.getDomainItemsAdapter().chartDataByKey.put(
                    pelleTix.patientRef,
                    pelleTix
                )
            }
            this.getDomainItemsAdapter().notifyDataSetChanged()
        } else {
            if (this.activity != null) {
                ToastUtils.showToast(this.activity!!, error.formatMessage())
            }
            this.getDomainItemsAdapter().notifyDataSetChanged()
        }
    }

    /**
     * The adapter's chartRenderer is normally httpClient itself, assigned in onCreateView, so both
     * assignments usually reach the same object. The remaining work is posted to the UI thread as
     * a TaskRunnable.
     */
    override fun showAlarm(alarm: StateHolder) {
        this.httpClient.primary = alarm
        if (this.getDomainItemsAdapter().chartRenderer != null) {
            this.getDomainItemsAdapter().chartRenderer!!.primary = alarm
        }
        this.activity?.runOnUiThread(TaskRunnable(20, this))
    }

    /**
     * With no activity the renderer setup is skipped but the reload still runs. A
     * NullPointerException during setup returns before the reload. A null module makes the ?.
     * chain pass null to updatePatientsList, which only logs a warning.
     */
    override fun onServiceBound() {
        Logger2.verbose(this.TAG, "onServiceBound")
        if (this.activity != null) {
            try {
                val module = this.activity!!.module
                if (module != null) {
                    httpClient.primary = module.chartConfig
                }
                this.httpClient.secondary = MotionUtils
                    .getChartManager(this.activity)
            } catch (unused: NullPointerException) {
                Logger2.error(this.TAG, "Module is null")
                return
            }
        }
        try {
            this.getDomainItemsAdapter().loading = true
            this.getDomainItemsAdapter().chartDataByKey.clear()
            updatePatientsList(this.activity?.module?.alarmItems)
            this.activity?.module?.requestAllAlarmHistory()
        } catch (e: NullPointerException) {
            Logger2.error(this.TAG, "Module is null")
        }
    }

    /**
     * Performs the same reload sequence as onDomainRefresh, logged under the my-patients mode
     * name.
     */
    override fun refresh() {
        Logger2.verbose(this.TAG, "onMyPatientModeChange")
        try {
            this.getDomainItemsAdapter().loading = true
            this.getDomainItemsAdapter().chartDataByKey.clear()
            updatePatientsList(this.activity?.module?.alarmItems)
            this.activity?.module?.requestAllAlarmHistory()
        } catch (e: Exception) {
            ViewUtils.logError(
                "onMyPatientModeChange: FATAL ERROR: %s", 1,
                this.TAG, arrayOf<Any?>(e.message)
            )
        }
    }

    /**
     * Selects the first alarm item with a matching patientId. A missing module, a missing list or
     * no match leaves the selection unchanged.
     */
    override fun onPatientIdChanged(patientId: String) {
        val item = this.activity?.module?.alarmItems?.firstOrNull { it.patientId == patientId } ?: return
        this.activity?.setDomainItem(item, null)
    }

    /**
     * Without the my-patients option the module's list is shown as it is. With the option on, rows
     * are rebuilt into labelled sections. A header is added for a section only when the
     * corresponding MultiHandler.has check succeeds, except the first header.
     */
    fun updatePatientsList(domainItems: ArrayList<out DomainItemContainer>?) {
        if (domainItems == null) {
            Logger2.warn(this.TAG, "updatePatientsList:  WARN! patient list is null")
            return
        }
        var patients: List<DomainItemContainer?> = domainItems
        // The !! throws NullPointerException when the activity is null or the option status yields
        // no value.
        if (this.activity?.getMyPatientOptionStatus()?.isEnabled()!!) {
            val myPatients = ArrayList<DomainItemContainer>()
            ArrayList<Any?>()
            myPatients.clear()
            // The "my patients" header is always the first row in this mode, even when nothing is
            // assigned to the user.
            myPatients.add(ValueFormatterAdapter(SimpleDomainItem(getString(R.string.my_patients))))
            if (MultiHandler.hasAssignedToMe(domainItems)) {
                MultiHandler.filterAssignedToMe(domainItems, myPatients)
            }
            // A target that is not a PatientFilter throws ClassCastException. A null target or any
            // unlisted value adds no section after the first one.
            val patient_filter: PatientFilter? =
                this.activity?.getMyPatientsMode()?.target as PatientFilter?
            when (patient_filter) {
                PatientFilter.UNASSIGNED -> {
                    if (MultiHandler.hasUnassigned(domainItems)) {
                        myPatients.add(
                            ValueFormatterAdapter(
                                SimpleDomainItem(
                                    getString(R.string.unmonitored_patients)
                                )
                            )
                        )
                        MultiHandler.filterUnassigned(
                            domainItems,
                            myPatients
                        )
                    }
                }
                // ALL adds the unmonitored section before the disconnected one. For example, with
                // 2 assigned, 1 unassigned and 0 disconnected items the rows are: header, 2 items,
                // header, 1 item, which is 5 rows.
                PatientFilter.ALL -> {
                    if (MultiHandler.hasUnassigned(domainItems)) {
                        myPatients.add(
                            ValueFormatterAdapter(
                                SimpleDomainItem(
                                    getString(R.string.unmonitored_patients)
                                )
                            )
                        )
                        MultiHandler.filterUnassigned(
                            domainItems,
                            myPatients
                        )
                    }
                    if (MultiHandler.hasDisconnected(domainItems)) {
                        myPatients.add(
                            ValueFormatterAdapter(
                                SimpleDomainItem(
                                    getString(R.string.disconnected_beds)
                                )
                            )
                        )
                        MultiHandler.filterDisconnected(
                            domainItems,
                            myPatients
                        )
                    }
                }
                PatientFilter.DISCONNECTED -> {
                    if (MultiHandler.hasDisconnected(domainItems)) {
                        myPatients.add(
                            ValueFormatterAdapter(
                                SimpleDomainItem(
                                    getString(R.string.disconnected_beds)
                                )
                            )
                        )
                        MultiHandler.filterDisconnected(
                            domainItems,
                            myPatients
                        )
                    }
                }
                else -> {
                }
            }
            patients = myPatients
        }
        this.items.clear()
        this.itemsCopy.clear()
        // Every row is cast to ValueFormatterAdapter. Header rows already are one, and a module
        // item that is not one throws ClassCastException.
        for (valueFormatterAdapter in patients) {
            this.items.add(valueFormatterAdapter as ValueFormatterAdapter?)
        }
        for (valueFormatterAdapter in this.items) {
            this.itemsCopy.add(valueFormatterAdapter!!)
        }
        getDomainItemsAdapter().notifyDataSetChanged()
        // Empty state shows only when there are no rows. In my-patients mode the header row alone
        // keeps it hidden.
        this.viewEmptyState.visibility = if (this.items.size > 0) View.INVISIBLE else View.VISIBLE
        val defaultLocale = Locale.getDefault()
        val objArr = arrayOfNulls<Any>(1)
        objArr[0] =
            if (this.activity != null) this.activity!!.getMyPatientOptionStatus().isEnabled() else null
        SavedStateHelpers.logInfoLocalized(
            objArr, 1, defaultLocale,
            "updatePatientsList:  filter my patients: %s", this.TAG
        )
    }

    /**
     * The my-patients entry is hidden when the auto-enable preference is the string "1" or
     * userRightsMode is 1. If AppPreferences returns null, only the entry's default visibility
     * remains.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (this.optionsMenu == null) {
            this.optionsMenu = menu
        }
        inflater.inflate(R.menu.menu_patient_home_view_options, menu)
        val settings: AppPreferences? = AppPreferences.getInstance(this.activity)
        var showMyPatients = true
        if (settings != null && (settings.getAutoEnableMyPatients() == "1" || QuareriaSettings.getInstance(this.activity).userRightsMode == 1)) {
            showMyPatients = false
        }
        val size = menu.size()
        for (i in 0 until size) {
            val item = menu.getItem(i)
            if (item.itemId == R.id.action_my_patients) {
                item.isVisible = showMyPatients
            }
        }
        // The base implementation also tints the icons of the menu just inflated.
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger2.debug(this.TAG, "onCreateView")
        val rootView = inflater.inflate(R.layout.fragment_domain_items, container, false)
        this.viewEmptyState = rootView.findViewById(R.id.view_empty_state)
        this.domainItemsView = rootView.findViewById<View>(R.id.domain_items_list) as RecyclerView
        // This must come before every other getDomainItemsAdapter call, because that method reads
        // the lateinit field.
        this.domainItemsAdapter = DomainAdapter(this.itemsCopy)
        this.getDomainItemsAdapter().chartRenderer = this.httpClient
        this.getDomainItemsAdapter().clickListener = EventDispatcher(28, this)
        // The !! calls require the fragment to be attached already, since onAttach is what sets
        // activity.
        this.getDomainItemsAdapter().context = this.activity!!
        this.getDomainItemsAdapter().detailBinder = this.activity?.patientFormat!!
        this.getDomainItemsAdapter().alternateLayout =
            QuareriaSettings.getInstance(
                this.activity!!.getApplicationContext()
            ).duhTheme
        // The adapter starts out loading and stays so until showEventStats clears the flag.
        this.getDomainItemsAdapter().loading = true
        this.layoutManager = LinearLayoutManager(getActivity())
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        this.layoutManager.isAutoMeasureEnabled = true
        this.domainItemsView.setLayoutManager(this.layoutManager)
        ViewUtils.setupRecyclerView(this.domainItemsView)
        this.domainItemsView.setHasFixedSize(false)
        this.domainItemsView.setAdapter(this.getDomainItemsAdapter())
        // Rows are filled here only when the service is already bound. Otherwise the list stays
        // empty until a reload path such as onServiceBound runs.
        if (this.activity != null && this.activity!!.module != null && this.activity!!
                .serviceHelper.serviceBound
        ) {
            val anonymized = this.activity!!.anonymized
            // A null anonymization state leaves the adapter's placeholder flag as it is.
            if (anonymized != null) {
                this.getDomainItemsAdapter().showPlaceholder = anonymized
            }
            updatePatientsList(this.activity?.module?.alarmItems)
        }
        this.setHasOptionsMenu(true)
        return rootView
    }

    /**
     * Reloads only when the service is bound. Unlike onServiceBound, renderer setup and reload
     * share one try, so a NullPointerException anywhere skips everything after it.
     */
    override fun onResume() {
        super.onResume()
        val aSActivity = this.activity
        if (aSActivity != null && aSActivity.serviceHelper
                .serviceBound
        ) {
            try {
                val module = aSActivity.module
                if (module != null) {
                    this.httpClient.primary = module.chartConfig
                }
                this.httpClient.secondary = MotionUtils.getChartManager(aSActivity)
                this.getDomainItemsAdapter().loading = true
                this.getDomainItemsAdapter().chartDataByKey.clear()
                updatePatientsList(this.activity?.module?.alarmItems)
                this.activity?.module?.requestAllAlarmHistory()
            } catch (unused: NullPointerException) {
                Logger2.error(this.TAG, "Module is null")
            }
        }
    }
}
