package app.indications.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.access.PatientFilter
import app.archive.Logger2
import app.cynelio.domain.EventDispatcher
import app.collections.ViewUtils
import app.error.ServerError
import app.prefs.AppPreferences
import app.util.MultiHandler
import core.DomainItemContainer
import app.vitalsigns.dataset.TabSelectionListener
import adapters.DomainAdapter
import com.google.android.material.tabs.TabLayout
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import app.alarm.AlarmListItem
import settings.QuareriaSettings
import app.util.ToastUtils
import java.util.Locale

/**
 * Fragment containing the patients list of the "Indications" module
 */
class DomainItemsFragment : IndicationBaseFragment() {
    /**
     * Adapter used to show the list
     */
    lateinit var domainItemsAdapter: DomainAdapter

    /**
     * RecyclerViewer container
     */
    lateinit var domainItemsView: RecyclerView

    /**
     * Object to check discerning the selected tab
     *
     */
    private var tabLayout: TabLayout? = null
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Tab that, when selected, restricts the list to the items with alarms
     */
    private var pendingRefresher: TabLayout.Tab? = null

    /**
     * View shown when the list is empty
     */
    private lateinit var viewEmptyState: View
    private val logTag = DomainItemsFragment::class.java.simpleName

    /**
     * Complete list
     */
    val allItems = ArrayList<AlarmListItem>()
    /**
     * A filtered subset of the complete list
     */
    val visibleItems = ArrayList<AlarmListItem>()

    /**
     * callback invoked when activity refresh data
     */
    override fun onDomainRefresh() {
        Logger2.verbose(logTag,"onDomainRefresh")
        try {
            updatePatientsList((activity?.indicationsModule)?.patients)

        } catch (e: Exception) {
            ViewUtils.logError(
                "onDomainRefresh: FATAL ERROR: %s",
                1, logTag, arrayOf<Any?>(e.message))
        }
    }

    /**
     * Callback invoked when anonymize status is changed
     * @param anonymize Anomymize status
     */
    override fun onAnonymizeChange(anonymize:Boolean) {
        // Changing anonymization redraws every row, since any row may show patient data.
        domainItemsAdapter.placeholderMode = anonymize
        domainItemsAdapter.notifyDataSetChanged()
    }

    /**
     * Callback  invoked when IN Activity switches to a different patient list format
     */
    override fun onPatientFormatChange() {
        // activity!! throws if this runs while the fragment is detached.
        domainItemsAdapter.filter = activity !!.patientFormat
        domainItemsAdapter.notifyDataSetChanged()
    }

    /**
     * Callback invoked when indications list is fully loaded
     * @param patients List is the list of AlarmListItems loaded
     * @param error Indicates a server error occurred
     */
    override fun onIndicationsLoaded(patients:  ArrayList<AlarmListItem>, error: ServerError?) {
        // On a server error the current list is kept and only redrawn, and no refresh is done.
        if (error != null) {
            // show error
            activity?.let { ToastUtils.showToast(it, error.formatMessage()) }
            domainItemsAdapter.notifyDataSetChanged()
            return
        }
        // if no error occurred right to refresh data
        onDomainRefresh()
    }

    /**
     * Callback invoked performing first refresh of the list once UI has started
     */
    override fun refreshUi() {
        Logger2.verbose(logTag, "onServiceBound")
        try {
            updatePatientsList((activity?.indicationsModule)?.patients)

        } catch (e: NullPointerException) {
            Logger2.error(logTag, "Module is null")
        }
        // Runs even if the update above failed, in which case it checks the previous visibleItems.
        notifyAlarmRefresh()

    }

    /**
     * Callback invoked performing a completed reload of the list caused by filter change
     */
    override fun onReset() {
        Logger2.verbose(logTag, "onMyPatientModeChange")
        try {
            updatePatientsList((activity?.indicationsModule)?.patients)
        } catch (e: Exception) {

            ViewUtils.logError("onMyPatientModeChange: FATAL ERROR: %s", 1, logTag, arrayOf<Any?>(e.message))
        }
    }

    /**
     * Callback invoked when the patient changes; reloads the list
     */
    override fun onPatientChanged(patientId: String) {
        updatePatientsList(activity?.indicationsModule?.patients)
    }

    /**
     * Helper used to split the patients list into blocks
     */
    val itemListHelper =
        MultiHandler(1)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        //getting the options menu
        if(optionsMenu == null)
            optionsMenu = menu

        //inflating the view
        inflater.inflate(R.menu.indications_options_menu, menu)


        // hiding the show my patients button if autoEnableMyPatients is "1" or the userRightsMode is 1
        val preferences = AppPreferences.getInstance(activity)
        // True means the my-patients action is hidden. When preferences is null it stays false, so
        // the button remains visible whatever userRightsMode is.
        val showMyPatientsButton = preferences != null && (preferences.autoEnableMyPatients == "1" || QuareriaSettings.getInstance(activity).userRightsMode == 1)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.itemId == R.id.action_my_patient) item.isVisible = !showMyPatientsButton
        }

        // Called after inflating and hiding, so the menu is complete when the base class sees it.
        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        //debug purposes
        Logger2.debug(logTag, "onCreateView")
        //creating the view
        val view = inflater.inflate(R.layout.indications_main_layout, container, false)
        //assign the variables
        viewEmptyState = view.findViewById(R.id.viewEmptyState)
        domainItemsView = view.findViewById(R.id.domainItemsView)
        // The adapter is built on visibleItems, which updatePatientsList fills.
        domainItemsAdapter = DomainAdapter(visibleItems)
        domainItemsAdapter.apply {
            callback = EventDispatcher(18, this@DomainItemsFragment)
            // activity!! requires the fragment to be attached when its view is created.
            context = activity!!
            filter = activity?.patientFormat!!
            compactMode = QuareriaSettings.getInstance(activity!!.applicationContext).duhTheme
        }
        layoutManager = LinearLayoutManager(getActivity()).apply{
            orientation = LinearLayoutManager.VERTICAL
            isAutoMeasureEnabled = true
        }
        domainItemsView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(domainItemsView)
        domainItemsView.setHasFixedSize(false)
        domainItemsView.adapter = domainItemsAdapter

        //find the tabLayout attached and add the onTabSelectedListener
        tabLayout = view.findViewById<TabLayout>(R.id.tabs).apply{
            addOnTabSelectedListener(TabSelectionListener(10, this@DomainItemsFragment))

        }
        tabLayout?.getTabAt(0)

        //setting the pendingRefresher and checking if the activity  is bound with the service
        pendingRefresher = tabLayout?.getTabAt(1)
        // The list is filled only when the module exists and the service is bound. Otherwise
        // onResume or refreshUi fill it later.
        if (activity != null && activity!!.indicationsModule != null) {
            if (activity!!.serviceHelper!!.serviceBound) {
                //check the anonymization status
                activity?.anonymized?.let { domainItemsAdapter.placeholderMode = it }
                updatePatientsList(activity?.indicationsModule?.patients)
            }
            notifyAlarmRefresh()
        }

        // this fragment has its own menu
        setHasOptionsMenu(true)

        return view
    }

    override fun onResume() {
        super.onResume()
        // serviceHelper is read here without a null check, unlike the module below.
        if (activity != null && activity!!.serviceHelper.serviceBound) {
            try {
                val patients = activity!!.indicationsModule?.patients
                updatePatientsList(patients)
            } catch (e: NullPointerException) {
                Logger2.error(logTag, "Module is null")
            }


        }
    }

    /**
     * Selects the alarms tab when a visible item has alarms
     */
    private fun notifyAlarmRefresh() {
        // Only ever selects the alarms tab and never deselects it, so a selection made by the user
        // or an earlier call stays.
        if(visibleItems.size > 0) {
            if( visibleItems.any { it.getAlarmCount() > 0 } ) {
                pendingRefresher?.select()
            }
        }
    }
    companion object {
        private fun hasAlarmItems(list: ArrayList<AlarmListItem>) =  list.any { it.getAlarmCount() > 0 }
    }

    /**
     * Refresh patients list
     * @param src List of %AlarmListItem objects
    */
    private fun updatePatientsList(src: ArrayList<AlarmListItem>?) {

        if (src == null)
        {
            Logger2.warn(logTag, "updatePatientsList:  WARN! patient list is null")
            return
        }
        var patients = src
        // checking if only my patients are shown and, if so, splitting the list into blocks
        val showMyPatientOn = activity?.getMyPatientOptionStatus()?.isEnabled!!
        if (showMyPatientOn) {
            val myPatientList = ArrayList<AlarmListItem>()
            // Requires onCreateView to have set pendingRefresher from tab 1.
            var tabSelected = (pendingRefresher)!!.isSelected
            val separatorList = ArrayList<AlarmListItem>()

            myPatientList.clear()

            // adding the my patients header all time
            myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.myPatients))))


            if( MultiHandler.hasAssignedToMe( patients )) {
                MultiHandler.filterAssignedToMe(patients, myPatientList as ArrayList<DomainItemContainer>)
            }

            //getting the mode
            when (activity?.myPatientsMode?.target) {
                PatientFilter.ALL -> {
                    // filter unassigned



                    if( MultiHandler.hasUnassigned( patients) ) {
                        // add unassigned patients block if tab not selected, or if closed tab selected and this block has at least one alarm
                        if (tabSelected){
                            // Cleared before every reuse so the alarm test sees only this block's
                            // items.
                            separatorList.clear()
                            MultiHandler.filterUnassigned(patients, separatorList as ArrayList<DomainItemContainer>)
                            // With the alarms tab selected, a block header is added only when the
                            // block holds an alarming item. The block's items are still appended
                            // below and are later dropped by the alarm filter.
                            if (hasAlarmItems(separatorList))
                                myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.unassignedPatients))))
                        }
                        else
                            myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.unassignedPatients))))


                        MultiHandler.filterUnassigned(patients, myPatientList as ArrayList<DomainItemContainer>)

                    }


                    if( MultiHandler.hasDisconnected( patients ) ) {
                        // add disconnected patients block if tab not selected, or if closed tab selected and this block has at least one alarm
                        if (tabSelected) {
                            separatorList.clear()
                            MultiHandler.filterDisconnected(patients, separatorList as ArrayList<DomainItemContainer>)
                            if (hasAlarmItems(separatorList)) {
                                myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.disconnectedPatients))))
                            }
                        }

                        else {
                            myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.disconnectedPatients))))
                        }
                        MultiHandler.filterDisconnected(patients, myPatientList as ArrayList<DomainItemContainer>)
                    }
                }
                PatientFilter.UNASSIGNED -> {
                    if( MultiHandler.hasUnassigned( patients)) {
                        // only one block added here, which means if tab is open, add only if alarms are present, if the tab is closed it (i.e.the block) is added no matter what
                        if (tabSelected) {
                            separatorList.clear()
                            MultiHandler.filterUnassigned(patients, separatorList as ArrayList<DomainItemContainer>)
                            if (hasAlarmItems( separatorList) )
                                myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.unassignedPatients))))
                        }
                        else
                            myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.unassignedPatients))))

                        MultiHandler.filterUnassigned(patients, myPatientList as ArrayList<DomainItemContainer>)
                    }
                }
                PatientFilter.DISCONNECTED -> {
                    if( MultiHandler.hasDisconnected( patients) ) {
                        // only one block added here, which means if tab is open, add only if alarms are present, if the tab is closed it (i.e.the block) is added no matter what
                        if ( tabSelected ) {
                            separatorList.clear()
                            MultiHandler.filterDisconnected(patients, separatorList as ArrayList<DomainItemContainer>)
                            if (hasAlarmItems( separatorList )) {
                                //add disconnectedPatient place holder
                                myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.disconnectedPatients))))
                            }
                        }
                        else {
                            //add disconnected pacient place holder
                            myPatientList.add(AlarmListItem(SimpleDomainItem(getString(R.string.disconnectedPatients))))
                        }
                        MultiHandler.filterDisconnected(patients, myPatientList as ArrayList<DomainItemContainer>)
                    }
                }
                else -> {}
            }
            // From here on, the header and separator items count as ordinary items for the alarm
            // count and filtering.
            patients = myPatientList
        }
        // visibleItems is the list given to the adapter at creation, so it is refilled in place
        // rather than replaced.
        allItems.clear()
        visibleItems.clear()
        var alarmsCount = 0

        // iterate over all items and count the alarming ones
        allItems.clear()
        visibleItems.clear()
        patients.forEach {
            if (it.getAlarmCount() > 0)
                alarmsCount ++
            allItems.add(it)
        }
        // With the alarms tab (tab 1) selected, only items whose alarm count is above zero are
        // kept. For example, 5 items with 2 alarming show 2 there and all 5 on the other tab.
        allItems.forEach {
            if (pendingRefresher?.isSelected == true) {
                if (alarmsCount != 0 && it.getAlarmCount() > 0)
                    visibleItems.add(it)
            } else
                visibleItems.add(it)
        }

        if (tabLayout != null && activity != null) {
            //setting the label for the tab layout
            Logger2.debug(logTag, String.format(Locale.getDefault(), "updateAlarmCounterTabLabel: set %d", alarmsCount))
            //updating the tab label using custom tab layout
            var tabsLabel = getString(R.string.active_alarms)
            if (alarmsCount != -1)
                // alarmsCount starts at 0 and only grows, so the numbered label is the one set.
                // For example, 3 alarming items give active_alarms_n formatted with 3.
                tabsLabel = String.format( getString(R.string.active_alarms_n), alarmsCount)

            //getting the child view for the tab
            val slidingTabStrip = tabLayout!!.getChildAt(0) as LinearLayout
            // getting child view for  tab label
            val container = slidingTabStrip.getChildAt(1) as LinearLayout
            val tabTextView = container.getChildAt(1) as TextView
            //setting the text
            tabTextView.text = tabsLabel
            //if there are no alarms i am lowering the opacity of the tab text
            if (context != null && alarmsCount == 0 ) {

                if (QuareriaSettings.getInstance(context).duhTheme)
                    tabTextView.setTextColor(resources.getColor(R.color.dark_grey_duh_mobile_color))
                else
                    tabTextView.setTextColor(resources.getColor(R.color.whiteDisabled))

            } else {
                if (QuareriaSettings.getInstance(context).duhTheme)
                    tabTextView.setTextColor(resources.getColor(R.color.whiteEnabledDuhMobile));
                else
                    tabTextView.setTextColor(resources.getColor(R.color.whiteEnabled));
            }

        }
        //notify the adapter that the data changed
        domainItemsAdapter.notifyDataSetChanged()
        //set the visibility of the empty state view
        viewEmptyState.visibility = if (visibleItems.size > 0) View.INVISIBLE else View.VISIBLE
        // debug message
        SavedStateHelpers.logInfoLocalized(arrayOf<Any?>(activity?.getMyPatientOptionStatus()?.isEnabled), 1, Locale.getDefault(), "updatePatientsList:  filter my patients: %s", logTag)
    }
}
