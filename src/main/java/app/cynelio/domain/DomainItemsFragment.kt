/*
 * Shows patient rows (TransferQueue) in a RecyclerView under two tabs, where the second tab
 * narrows the list to rows that have completed or failed, and looks up a scanned barcode among the
 * rows. Callbacks from the hosting activity (orders updated, service bound, auth results, allergy
 * checks, refresh completion) lead to updatePatientsList. That method rebuilds allItems and
 * visibleItems from the module's patient list, optionally regrouped under header rows, then
 * refreshes the adapter, the alarm bar and the alarm tab label. A barcode scanned before data is
 * ready waits in pendingBarcode until one of those callbacks searches for it; otherwise the
 * activity session is reset.
 */
package app.cynelio.domain

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.access.PatientFilter
import app.adapter2.DomainItemAdapter
import app.archive.Logger2
import app.clicks.DispatchingCallback
import app.collections.ViewUtils
import app.dataset.details.CallbackHolder
import app.dgm.util.DgmDispatcher
import app.dialog.DialogType
import app.error.ServerError
import com.google.zxing.integration.android.IntentResult
import app.transfer.TransferQueue
import app.util.MultiHandler
import core.DomainItemContainer
import app.vitalsigns.dataset.TabSelectionListener
import app.device.DeviceUtils
import com.google.zxing.integration.android.IntentIntegrator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import app.util.ToastUtils
import settings.QuareriaSettings
import com.google.android.material.tabs.TabLayout.Tab
import java.util.Locale
import app.util.StringUtils2

class DomainItemsFragment : BaseBmFragment() {
    val TAG: String = DomainItemsFragment::class.java.simpleName
    private lateinit var domainItemsView: RecyclerView
    lateinit var domainItemsAdapter: DomainItemAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var tabLayout: TabLayout
    private lateinit var secondTab: Tab
    private lateinit var viewEmptyState: View
    private lateinit var loaderView: View

    /**
     * Every row of the last rebuild, header rows included; updatePatientsList clears and refills
     * it, and searchForBarcode searches it.
     */
    val allItems = ArrayList<TransferQueue>()
    /**
     * The rows for the current tab: on the second tab only completed or failed rows, otherwise the
     * same rows as allItems. updateSecondTab reads it.
     */
    private val visibleItems = ArrayList<TransferQueue>()
    private val listHelper = MultiHandler(1)

    /**
     * An empty string means no barcode is waiting; each callback that searches for it resets it to
     * empty afterwards.
     */
    var pendingBarcode: String = ""          //barcode scanned while activity was inactive
    private val barcodeResultListener = CallbackHolder(7,this)
    private val backPressedCallback = DgmDispatcher(DispatchingCallback(6,this))

    /**
     * Returns true at the first completed or failed item and false for an empty list; it decides
     * whether a group header is added while the alarm tab is selected.
     */
    private fun containsAlarm(list: ArrayList<TransferQueue>): Boolean {
        for (item in list) {
            if(item.hasCompleted() || item.hasFailed()){
                return true
            }
        }
        return false
    }

    override fun refresh() {
        refreshDomainItemsList()
    }

    /**
     * Rebinds the activity's patientFormat and redraws every row without rebuilding the lists.
     */
    override fun refreshOrders() {
        domainItemsAdapter.domainBinder = bmActivity!!.patientFormat
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger2.debug(TAG, "onCreateView")
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_domainitems, container, false)
        tabLayout = view.findViewById(R.id.bmTab)
        tabLayout.setOnTabSelectedListener(TabSelectionListener(1,this))
        tabLayout.getTabAt(0)!!
        // Kept because updatePatientsList reads its isSelected and updateSecondTab selects it; the
        // !! throws if the layout has fewer than two tabs.
        secondTab = tabLayout.getTabAt(1)!!
        viewEmptyState = view.findViewById(R.id.empty_view)
        loaderView = view.findViewById(R.id.circular_progress)
        domainItemsView = view.findViewById(R.id.domainItemsView)
        // The adapter gets allItems, the same list that updatePatientsList clears and refills
        // before calling notifyDataSetChanged.
        domainItemsAdapter = DomainItemAdapter(allItems)
        domainItemsAdapter.clickListener = EventDispatcher(3,this)
        domainItemsAdapter.context = activity!!
        // Throws if the fragment has no bmActivity or patientFormat is null.
        domainItemsAdapter.domainBinder = bmActivity?.patientFormat!!
        layoutManager = LinearLayoutManager(getActivity())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        domainItemsView.layoutManager = layoutManager
        ViewUtils.disableItemAnimator(domainItemsView)
        domainItemsView.setHasFixedSize(false)

        domainItemsView.adapter = domainItemsAdapter
        //REFRESH GUI
        if (bmActivity?.bmModule != null) {
            // The list is filled here only when the module exists and the service is bound;
            // otherwise a later callback such as refreshOrders2 fills it. updateSecondTab still
            // runs and uses whatever visibleItems holds at that point.
            if(bmActivity?.serviceHelper!!.serviceBound){
                bmActivity?.anonymized?.let {
                    domainItemsAdapter.emptyState = it
                }
                updatePatientsList(bmActivity?.bmModule?.patients)
            }
            updateSecondTab()
        }

        //VIEW CUSTOMS
        val fab = view.findViewById<FloatingActionButton>(R.id.bcma_domain_items_fab)
        fab.setOnClickListener(FabClickListener(1,this))
        // The button is hidden on devices that DeviceUtils reports as scanners and shown on all
        // others.
        if(DeviceUtils.isScannerDevice(context)){
            fab.hide()
        }else{
            fab.show()
        }
        setHasOptionsMenu(true)

        bmActivity?.resetSession()
        return view
    }

    /**
     * On success it rebuilds the list and then consumes any pending barcode; on any error it goes
     * back through the activity's back dispatcher.
     */
    override fun onOrdersUpdated(orders:ArrayList<*>, error: ServerError?) {
        if(error == null){
            try {
                updatePatientsList(bmActivity?.bmModule?.patients)
            } catch (e : NullPointerException){
                Logger2.error(TAG, "Module is null")
            }
            if (pendingBarcode.length > 0) {    //there's a barcode
                searchForBarcode(pendingBarcode)
                pendingBarcode = ""
            } else {
                bmActivity?.resetSession()
            }
        }else{
            //Return to previous activity.
            bmActivity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Only stores the scanned text; the search runs later, in the next callback that consumes
     * pendingBarcode. A null result (a request that was not a scan) is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode,resultCode,data)
        // Handle scan intent
        result?.let {
            if(it.contents != null){
                pendingBarcode = it.contents
            }else{
                //GUI: there's no code
                bmActivity?.let {
                    ToastUtils.showToast(it, getString(R.string.error_searching_barcode))
                }
            }
        }
    }

    override fun onComplete() {
        Logger2.verbose(TAG, java.lang.String.format("onDomainRefresh: {%s}", javaClass.simpleName))
        // Returns early, leaving pendingBarcode unchanged, when the module is missing or the
        // service is unbound. Unlike the other callbacks, it does not catch a NullPointerException
        // from updatePatientsList.
        if(bmActivity?.bmModule == null || !bmActivity?.serviceHelper!!.serviceBound)return
        updatePatientsList(bmActivity?.bmModule?.patients)
        if (pendingBarcode.length > 0) {   //there's a barcode
            searchForBarcode(pendingBarcode)
            pendingBarcode = ""
        } else {
            bmActivity?.resetSession()
        }
    }

    override fun onAllergiesLoaded(allergies:ArrayList<*>, error: ServerError?) {
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun onAuthResult(anonymized: Boolean) {
        // The adapter's emptyState flag follows the anonymized value from the auth result.
        domainItemsAdapter.emptyState = anonymized
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun checkAllergies(allergies: java.util.HashMap<*, *>) {
        // An empty map does nothing: the list is not rebuilt and the pending barcode keeps
        // waiting.
        if(allergies.isNotEmpty()){
            try {
                updatePatientsList(bmActivity?.bmModule?.patients)
            } catch (e : NullPointerException){
                Logger2.error(TAG, java.lang.String.format("onPatientsOrdersStatusUpdate: updatePatientsList err %s", e.message))
            }
            if (pendingBarcode.length > 0) {   //there's a barcode
                searchForBarcode(pendingBarcode)
                pendingBarcode = ""
            } else {
                bmActivity?.resetSession()
            }
        }
    }

    override fun onAuthResult2(authResult: Boolean) {
        // True hides the OK-only dialog and rebuilds; false shows the confirm dialog and leaves
        // any barcode pending.
        if(authResult){
            bmActivity?.connectionHelper?.hideDialog(DialogType.OK_ONLY)
            //refresh gui
            try {
                updatePatientsList(bmActivity?.bmModule?.patients)
            } catch (e : java.lang.NullPointerException){
                Logger2.error(TAG, java.lang.String.format("onBCMAStatusUpdate: updatePatientsList err %s", e.message))
            }

            if (pendingBarcode.length > 0) {    //there's a barcode
                searchForBarcode(pendingBarcode)
                pendingBarcode = ""
            } else {
                bmActivity?.resetSession()
            }
        }else{
            bmActivity?.showConfirmDialog()
        }
    }

    override fun refreshOrders2() {
        Logger2.verbose(TAG, "onServiceBound")
        try {
            updatePatientsList(bmActivity?.bmModule?.patients)
        }catch (npe : NullPointerException){
            Logger2.error(TAG,"Module is null")
        }
        // After the rebuild, the second tab is selected if any visible row is completed or failed.
        updateSecondTab()
        if (pendingBarcode.length > 0) {     //a barcode has been scanned when activity was inactive or service not initialized
            searchForBarcode(pendingBarcode)
            pendingBarcode = ""
        } else {
            bmActivity?.resetSession()
        }
    }

    override fun onError(errorString: String?) {
        domainItemsAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Registered in onResume and unregistered here under the same device check, both with the
        // application context, so the calls stay paired.
        if(DeviceUtils.isSh4ProductDevice() || DeviceUtils.isScannerDevice(context)){
            val context = requireContext().applicationContext
            backPressedCallback.unregisterBarcodeReceiver(context)
        }
    }

    override fun onResume() {
        super.onResume()
        if(DeviceUtils.isSh4ProductDevice() || DeviceUtils.isScannerDevice(context)) {
            val context = requireContext().applicationContext
            backPressedCallback.registerBarcodeReceiver(context)
        }
        bmActivity?.resetSession()
    }

    private fun refreshDomainItemsList() {
        Logger2.verbose(TAG, "refreshDomainItemsList")
        // updatePatientsList makes the list visible again at its end; if the module's list is
        // null, it returns early and the list stays invisible.
        domainItemsView.visibility = View.INVISIBLE
        //REFRESH
        try{
            updatePatientsList(bmActivity?.bmModule?.patients)
        }catch (e : NullPointerException){
            Logger2.error(TAG,"refreshDomainItemsList: module is not available")
        }
    }

    fun searchForBarcode(barcode:String) {
        Logger2.verbose(TAG, java.lang.String.format("searchForBarcode: %s", barcode))
        // An empty barcode does nothing, not even a toast.
        if (barcode.isNotEmpty()) {
            // Only the first item whose patient code matches, ignoring case, is used; rows without
            // a patient are skipped.
            var searchedPatient = allItems.firstOrNull {
                it.item.hasPatient() && StringUtils2.matches(
                    it.item.patient.codeText,
                    barcode,
                    true
                )
            }
            // A match opens the patient dialog with barcodeResultListener; no match shows a
            // not-found toast.
            searchedPatient?.let {
                bmActivity?.showPatientDialog(it, barcodeResultListener)
            } ?: run{
                bmActivity?.let {
                    ToastUtils.showToast(it, getString(R.string.insert_patientDocId_notFound))
                }
            }
        }
    }

    private fun updateSecondTab() {
        // Selects the second tab at the first completed or failed visible row; it never switches
        // back to the first tab.
        if (visibleItems.size > 0) { //if there are items, check complete or failed status
            for (item in visibleItems) {
                if (item.hasCompleted() || item.hasFailed()) {
                    secondTab.select()
                    break
                }
            }
        }
    }

    /**
     * Rebuilds the shown patient list, grouped by assignment when only the user's patients are shown.
     */
    private fun updatePatientsList(list: ArrayList<TransferQueue>?) {
        // A null list only logs, leaving the previous rows and views as they were.
        if (list == null) {
            Logger2.warn(TAG, "updatePatientsList:  WARN! patient list is null")
            return
        }
        var domainList: ArrayList<TransferQueue> = list
        //in case of list should be filtered
        val opt = bmActivity?.myPatientOptionStatus
        // Throws a NullPointerException if the activity or its option status is missing; most
        // callers catch it and log.
        if(opt?.isActive!!){
            val app = ArrayList<TransferQueue>()
            val isAlarmTab = secondTab.isSelected
            val check   = ArrayList<TransferQueue>()
            app.clear()
            // When grouping is active, the assigned-to-me header is always the first row, even
            // when no patient is assigned.
            app.add(TransferQueue(SimpleDomainItem(getString(R.string.list_assignedToMe))))
            if(MultiHandler.hasAssignedToMe(list)) { //add "my patients"
                // app is passed to the filter right after its header, so that header's rows follow
                // it.
                MultiHandler.filterAssignedToMe(domainList, app as ArrayList<DomainItemContainer>)
            }

            // On the alarm tab, the unassigned rows are first filtered into the scratch list
            // check, and the header is added only if one of them is completed or failed. The
            // filter into app runs whether or not the header was added. Example: three unassigned
            // rows, none failed, on the alarm tab give no unassigned header.
            fun addUnassigned(){
                if(MultiHandler.hasUnassigned(list)) { //add "unassigned"
                    if (isAlarmTab) {
                        check.clear()
                        MultiHandler.filterUnassigned(domainList, check as ArrayList<DomainItemContainer>)
                        if(containsAlarm(check)){
                            app.add(TransferQueue(SimpleDomainItem(getString(R.string.list_unassigned))))
                        }
                    }else{
                        app.add(TransferQueue(SimpleDomainItem(getString(R.string.list_unassigned))))
                    }
                    MultiHandler.filterUnassigned(domainList, app as ArrayList<DomainItemContainer>)
                }
            }

            // Same steps as addUnassigned, for disconnected patients.
            fun addDisconnected(){
               if(MultiHandler.hasDisconnected(list)) { //add "disconnected"
                    if (isAlarmTab) {
                        check.clear()
                        MultiHandler.filterDisconnected(domainList, check as ArrayList<DomainItemContainer>)
                        if(containsAlarm(check)){
                            app.add(TransferQueue(SimpleDomainItem(getString(R.string.list_disconnected))))
                        }
                    }else{
                        app.add(TransferQueue(SimpleDomainItem(getString(R.string.list_disconnected))))
                    }
                    MultiHandler.filterDisconnected(domainList, app as ArrayList<DomainItemContainer>)
                }
            }
            // ALL adds both groups, UNASSIGNED and DISCONNECTED add only their own group, and any
            // other value, null included, leaves only the assigned-to-me group.
            val filter = bmActivity?.myPatientsMode?.target as PatientFilter?
            when (filter) {
                PatientFilter.ALL -> {   //ALL
                    addUnassigned()
                    addDisconnected()
                }
                PatientFilter.UNASSIGNED -> {   //UNASSIGNED
                    addUnassigned()
                }
                PatientFilter.DISCONNECTED -> {   //DISCONNECTED
                    addDisconnected()
                }
                else -> {}
            }
            // From here on, the grouped list with its header rows is what gets counted and shown.
            domainList = app
        }
        // Counts completed or failed rows. Example: five rows with two failed and one completed
        // give 3. On the second tab, visibleItems then holds those three; with 0, it stays empty.
        var intAlarms   = 0
        allItems.clear()
        visibleItems.clear()
        for (item in domainList) {
            if(item.hasCompleted() || item.hasFailed())intAlarms++
            allItems.add(item)
        }
        for (item in allItems) {
            // Off the second tab, every row is visible.
            if (secondTab.isSelected) {
                if(intAlarms!=0){
                    if(item.hasCompleted() || item.hasFailed()){
                        visibleItems.add(item)
                    }
                }
            } else {
                visibleItems.add(item)
            }
        }

        //GUI ------------------------------------
        domainItemsAdapter.notifyDataSetChanged()

        // The activity's alarm bar is on whenever at least one row is completed or failed.
        if(intAlarms > 0){  //There is an alarm item.
            bmActivity?.turnOnAlarmBar()
        }else{
            bmActivity?.turnOffAlarmBar()
        }

        // The alarm tab's label is reached through the TabLayout's child views: its first child,
        // that child's second child (the second tab), then that tab's second child as a TextView.
        // A different view structure makes these casts throw.
        val alarmText = tabLayout
        if(activity!=null){
            Logger2.debug(TAG, java.lang.String.format(Locale.getDefault(), "updateAlarmCounterTabLabel: set %d", intAlarms))
            var translatedStr = getString(R.string.tab_alarms)
            if (intAlarms != -1) {
                // The count is formatted into the tab_n_alarms string. Example: 3 gives that
                // string with 3 filled in.
                translatedStr = String.format(getString(R.string.tab_n_alarms), intAlarms)
            }
            val viewGroup0 = alarmText.getChildAt(0) as LinearLayout
            val viewGroup1 = viewGroup0.getChildAt(1) as LinearLayout
            val second1 = viewGroup1.getChildAt(1) as TextView

            second1.text = translatedStr
            // With zero alarms the label takes a neutral colour: black on duhTheme, white when the
            // second tab is selected, and the primary dark colour otherwise. Any alarm turns it a
            // red shade that depends on the theme.
            if (context != null && intAlarms == 0) {
                if (QuareriaSettings.getInstance(context).duhTheme) {
                    second1.setTextColor(resources.getColor(R.color.black))
                    if (alarmText.getSelectedTabPosition() == 1) {
                        second1.setTextColor(resources.getColor(R.color.white))  //active tab
                    }
                } else {
                    second1.setTextColor(resources.getColor(R.color.quareriaPrimaryDark))
                }
            } else {
                if (QuareriaSettings.getInstance(context).duhTheme) {
                    second1.setTextColor(resources.getColor(R.color.redLight))
                } else {
                    second1.setTextColor(resources.getColor(R.color.toastRed))
                }
            }
        }

        // allItems includes header rows, so while grouping is active the always-present
        // assigned-to-me header keeps the empty view hidden.
        viewEmptyState.visibility = if (allItems.size > 0) View.INVISIBLE else View.VISIBLE
        // Hides the loader and shows the list at the end of every non-null rebuild, undoing the
        // hiding done in refreshDomainItemsList.
        loaderView.visibility = View.GONE
        domainItemsView.visibility = View.VISIBLE

        val format = "updatePatientsList:  intAlarms=%d, filter my patients: %s"
        Logger2.info(TAG, java.lang.String.format(Locale.getDefault(), format, intAlarms, bmActivity?.myPatientOptionStatus?.isActive))
    }
}
