/*
 * Tracks the domain items that have a patient, keeps an alarm-history chart configuration and
 * sends alarm-statistics requests to the service. setServiceHolder has to run first, because
 * nearly every other method dereferences serviceHolder with !!. Bootstrap and connect callbacks
 * rebuild alarmItems from the "Domain" module and subscribe to it. Most lifecycle and selection
 * callbacks end in refreshPendingCount, which rewrites the drawer label. onDataUpdated parses the
 * chart-config XML into chartConfig and saves the raw text to SharedPreferences, the request
 * methods use chartConfig.lowIndex as their default minute window, and receive hands replies to
 * AlarmStatisticsResponseRunnable on the main thread.
 */
package com.dorsaza.app.digistatmobile.modules.alarmstatistics

import alarmresponse.AlarmStatisticsResponseRunnable
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.diary.generated.VariantHolder
import app.error.ErrorInfo
import app.modules.ModuleManager
import app.settings2.PropertyEntry
import app.timing.TimingSchedule
import app.ui.util2.FileUtils
import alarms.StateHolder
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.service.DGMService
import core.DomainItem
import domain.ValueFormatterAdapter
import app.access.PatientFilter
import app.messages3.RequestMessage
import pelletix.PatientRefBuffer
import pelletix.PatientRefList
import pelletix.PatientsAlarmStatsRequest
import xml.ParsedMessage
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import java.util.ArrayList
import java.util.Locale

class ASModule : DGMBaseDomainModule() {
    val logTag = "ASModule"
    /**
     * Created in setServiceHolder; until then it is null and onDataUpdated skips saving the raw
     * config string.
     */
    var chartConfigStore: VariantHolder? = null
    /**
     * Cleared by reset; while it is set, onDataUpdated passes each newly parsed chart config to
     * it.
     */
    var activity: ASActivity? = null
    /**
     * Rebuilt by reloadAlarmItems with only the items that have a patient; read by
     * refreshPendingCount and requestAllAlarmHistory.
     */
    val alarmItems = ArrayList<ValueFormatterAdapter>()
    /**
     * Updated field by field in onDataUpdated rather than replaced, so the same instance stays
     * live: lowIndex holds MinutesDisplayed, highIndex holds MaxYValue and visibleCount holds
     * DensityPixels.
     */
    val chartConfig = StateHolder(INITIAL_VALUE)

    /**
     * The item reload and the domain subscription run only while isCommandPending() holds, but the
     * label is refreshed in every case.
     */
    override fun onBootstrapCompleted(exc: ErrorInfo?) {
        super.onBootstrapCompleted(exc)
        if (this.isCommandPending()) {
            this.reloadAlarmItems()
            // This non-null cast throws if no "Domain" module is registered.
            val domainModule = serviceHolder!!.getModule("Domain") as com.dorsaza.app.digistatmobile.modules.domain.DomainModule
            if (!domainModule.subscribe(this))
            {
                Logger2.warn(this.logTag, "subscribeToDomain: subscribe failed!")
            }
        }
        this.refreshPendingCount()
    }

    /**
     * Does not call super; a bootstrap error only shows a toast, so items are not reloaded and no
     * subscription is made.
     */
    override fun onBootstrapFinished(exc: ErrorInfo?) {
        if (exc == null)
        {
            this.onBootstrapCompleted(exc)
        } else {
            (serviceHolder!!.holder as DGMService).showToast((serviceHolder!!.holder as DGMService).getString(R.string.bootstrap_failed))
        }
    }

    override fun onLoginCompleted(exc: ErrorInfo?) {
        super.onLoginCompleted(exc)
        if (exc == null && isCommandPending())
        {
            refreshPendingCount()
        }
    }

    override fun onLogout(exc: ErrorInfo?) {
        super.onLogout(exc)
        if (exc == null && isCommandPending())
        {
            refreshPendingCount()
        }
    }

    override fun onDataUpdated(data: PropertyEntry) {
        // Log the incoming system option
        val str = String.format(
            "onSystemOptionUpdate: listener=%s, objSysOpt=%s",
            if (activity != null) "ASActivity" else null,
            data
        )
        Logger2.verbose(this.logTag, str)
        // Every other system option is ignored after logging.
        if (data.name != "AlarmsHistoryChartConfigMobile")
            return

        // Parse the chart config
        var newChartConfig = StateHolder(INITIAL_VALUE)
        val configStr = data.value
        if (!configStr.isNullOrEmpty())
        {
            // Parse the XML
            val value = data.value
            var configData = StateHolder(INITIAL_VALUE)
            try {

                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = true
                val parser = factory.newPullParser()
                parser.setInput(StringReader(value))

                var eventType = parser.eventType

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // name is null for events that are not tags, but it is only read in the
                    // START_TAG branch.
                    val name = parser.name

                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            // Tags are matched case-insensitively and unknown tags are skipped; if
                            // a tag repeats, the last value wins.
                            if (name.equals("MinutesDisplayed", ignoreCase = true))
                            {
                                // next() moves to the element's text; for
                                // <MinutesDisplayed>30</MinutesDisplayed> lowIndex becomes 30.
                                // Non-numeric or missing text makes the conversion throw, which is
                                // caught below.
                                parser.next()
                                configData.lowIndex = parser.text.toInt()
                            }
                            else if (name.equals("MaxYValue", ignoreCase = true))
                            {
                                parser.next()
                                configData.highIndex = parser.text.toInt()
                            }
                            else if (name.equals("DensityPixels", ignoreCase = true))
                            {
                                parser.next()
                                configData.visibleCount = parser.text.toInt()
                            }
                        }
                    }

                    // After a value is read, this call moves on from the text to the closing tag.
                    eventType = parser.next()
                }

            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            SavedStateHelpers.logInfo("parseChartConfig: %s", 1, "ASChartConfig", arrayOf<Any>(configData))

            newChartConfig = configData
        }
        // The fields are copied into the existing chartConfig, so code holding that reference sees
        // the new window.
        this.chartConfig.highIndex = newChartConfig.highIndex
        this.chartConfig.visibleCount = newChartConfig.visibleCount
        this.chartConfig.lowIndex = newChartConfig.lowIndex

        // Save the settings
        if (chartConfigStore != null)
        {
            // The raw string is kept even when it failed to parse; a null value is stored as "".
            chartConfigStore!!.value = configStr ?: ""
        }
        if (chartConfigStore != null)
        {
            // The value is written under the same key that setServiceHolder reads, so it is loaded
            // at the next start; apply() commits asynchronously.
            val storedValue = chartConfigStore!!.value as String
            val editor = (chartConfigStore!!.preferences as SharedPreferences).edit()
            editor.putString("AlarmsHistoryChartConfigMobile", storedValue)
            editor.apply()
        }

        // Call the activity to process the configuration change
        if (this.activity != null)
        {
            // The activity gets the newly parsed holder, not chartConfig itself.
            activity!!.showAlarm(newChartConfig)
        }
    }

    override fun onStart() {
        this.refreshPendingCount()
    }

    /**
     * Undoes the domain subscription, drops the activity and domain info, then recomputes the
     * label.
     */
    override fun reset() {
        super.reset()
        val domainModule = serviceHolder!!.getModule("Domain") as com.dorsaza.app.digistatmobile.modules.domain.DomainModule?
        if (domainModule != null)
        {
            domainModule.unsubscribe(this)
        } else {
            Logger2.warn(this.logTag, "unsubscribeFromDomain: WARN: domain module already null!")
        }
        Logger2.verbose(this.logTag, "unregisterDomainModuleListener")
        this.activity = null
        this.domainInfo = null
        this.refreshPendingCount()
    }

    /**
     * Loads the saved config string into chartConfigStore but does not parse it, so chartConfig
     * keeps its initial values until onDataUpdated runs.
     */
    override fun setServiceHolder(objModuleManager: ModuleManager) {
        this.serviceHolder = objModuleManager
        val context = (this.serviceHolder!!.holder as DGMService).applicationContext!!

        // Get the last user setting from storage
        chartConfigStore = VariantHolder(context)
        val preferences = chartConfigStore!!.preferences as SharedPreferences
        // A missing key yields ""; the null branch below covers a value that reads back as null.
        val value = preferences.getString("AlarmsHistoryChartConfigMobile", "")
        if (value != null) {
            chartConfigStore!!.value = value
        } else {
            chartConfigStore!!.value = ""
        }
        this.identifier = context.getString(R.string.trend_as_identifier)

        val str = String.format("%s %s %s", context.getString(R.string.module_as_name), this.identifier, "11.1.0.0")
    }

    /**
     * super.onConnected() is reached only while a command is pending.
     */
    override fun onConnected() {
        if (this.isCommandPending())
        {
            this.reloadAlarmItems()
            this.refreshPendingCount()
            super.onConnected()
        }
    }

    /**
     * Returns null when the item is null or has no patient.
     */
    override fun getDomainItemIdentifier(domainItem: DomainItem?): String? {
        // Log item requested
        val str = String.format("getDomainItemIdentifier: domainItem=%s", domainItem)
        Logger2.verbose(this.logTag, str)

        // Return the patient ID
        if (domainItem == null || !domainItem.hasPatient())
        {
            return null
        }
        return domainItem.patient.id
    }

    override fun isVisibleFor(objDomainItem: DomainItem): Boolean {
        // Log item requested
        val str = String.format("isDomainItemSupported: domainItem=%s", objDomainItem)
        Logger2.verbose(this.logTag, str)

        // Supported only when the item has a patient
        if (objDomainItem.hasPatient())
        {
            return true
        }
        return false
    }

    /**
     * Only logs; the size shown is that of the current alarmItems, which this call does not
     * change.
     */
    override fun onItemsLoaded(items: ArrayList<*>?) {
        // Send info
        val str = String.format(Locale.getDefault(), "onMyPatientsBedDataChanged: marrPatients size: %d, arr=%s", this.alarmItems.size, items)
        Logger2.verbose(this.logTag, str)
    }

    override fun onActivated() {
        this.refreshPendingCount()
    }

    override fun onDeactivated() {
        this.refreshPendingCount()
    }

    override fun onRefreshed() {
        this.refreshPendingCount()
    }

    /**
     * Sets label on one of two paths. When logged in, it shows the count-1 pattern; it keeps that
     * label if no item is selected, and switches to the plain label if the selected patient is not
     * in alarmItems. Otherwise it counts the alarmItems that pass the my-patients filter.
     */
    fun refreshPendingCount() {
        var isPatientFiltered = false

        // Get the domain module and the service
        val domainModule = this.serviceHolder!!.getModule("Domain") as DomainModule?
        val quareriaService = (this.serviceHolder!!.holder as DGMService?)
        val items = this.alarmItems

        if (isUserLoggedIn())
        {
            // Display a single patient
            val format = this.context!!.getString(R.string.drawer_menu_alarms_with_pattern)
            this.label = String.format(format, 1)

            // Make sure an item is selected
            if (!this.hasSelectedItem())
            {
                return
            }

            // Look for the selected patient in the domain data
            for(item in items)
            {
                // The selected item is matched by patientId only.
                if (item.hasPatient() && item.patientId == selectedItem.item.patientId)
                {
                    isPatientFiltered = true
                    break
                }
            }

            // Log the result
            val str = String.format("calculatePending: patient found in domain: %s", isPatientFiltered)
            Logger2.verbose(this.logTag, str)

            // Patient not found in the domain, display the plain label
            if (!isPatientFiltered)
            {
                this.label = this.context!!.getString(R.string.drawer_menu_alarms)
            }
        } else
        {
            // Count the patients that pass the my patients filter
            var selectedPatients = 0
            // Every item counts when the service is null or the my-patients option is off. Fixed
            // beds always count. For other beds, ONLY_MY_PATIENTS and DISCONNECTED keep beds assigned
            // to me, UNASSIGNED beds assigned to others, and ALL beds assigned to anyone; unknown
            // modes skip the bed. For example, with one fixed bed, one bed assigned to me and
            // one unassigned bed, DISCONNECTED gives 2.
            for (item in items)
            {
                // Apply the filter only when the my patients option is enabled
                if (quareriaService != null &&
                    quareriaService.getMyPatientOptionStatus().isEnabled)
                {
                    // Filter only beds that are not locked
                    val bed = item.item.bed
                    if (!bed.isFixed)
                    {
                        // Read the status tab mode
                        when (quareriaService.getMyPatientsMode()?.target) {
                            PatientFilter.ONLY_MY_PATIENTS -> {
                                if (!bed.isAssignedToMe) {
                                    continue
                                }
                            }
                            PatientFilter.UNASSIGNED -> {
                                if (!bed.isAssignedToOthers)
                                {
                                    continue
                                }
                            }
                            PatientFilter.DISCONNECTED -> {
                                if (!bed.isAssignedToMe) {
                                    continue
                                }
                            }
                            PatientFilter.ALL -> {
                                if (!bed.isAssignedToMe &&
                                    !bed.isAssignedToOthers)
                                {
                                    continue
                                }
                            }
                            else -> {
                                continue
                            }
                        }
                    }
                }

                // Increment counter
                selectedPatients++
            }

            // Format the return text
            val format = this.context!!.getString(R.string.drawer_menu_alarms_with_pattern)
            // With no items, the pattern is formatted with 0.
            this.label = String.format(format, selectedPatients)
        }
    }

    /**
     * A minutesTrend of 0 uses chartConfig.lowIndex instead. The window starts minutes × 60 before
     * FileUtils.currentTime() and ends at that time; for example, 30 minutes subtracts 1800.
     */
    fun requestChartData(patientIds: java.util.ArrayList<String>, minutesTrend: Int) {
        // Build the chart update message
        if (minutesTrend == 0)
        {
            val timingSchedule = TimingSchedule(patientIds, arrayListOf(50, 60, 70), FileUtils.currentTime() - chartConfig.lowIndex * 60, FileUtils.currentTime())
            (serviceHolder!!.holder as DGMService).sendMessageAsync(RequestMessage(timingSchedule).toXml())
        }
        else {
            val timingSchedule = TimingSchedule(patientIds, arrayListOf(50, 60, 70), FileUtils.currentTime() - minutesTrend * 60, FileUtils.currentTime())
            (serviceHolder!!.holder as DGMService).sendMessageAsync(RequestMessage(timingSchedule).toXml())
        }
    }

    /**
     * Sends one request for every item's patientCode over the configured minute window, with an
     * empty Int list and -1 in place of the end time. An empty alarmItems still sends a request
     * with no ids.
     */
    fun requestAllAlarmHistory() {
        // Build the request
        val patientIds = java.util.ArrayList<String>()
        for (item in this.alarmItems)
        {
            var id = item.patientCode
            patientIds.add(id)
        }
        var schedule = TimingSchedule(patientIds, ArrayList<Int>(), FileUtils.currentTime() - chartConfig.lowIndex * 60, -1)
        (serviceHolder!!.holder as DGMService).sendMessageAsync(PatientsAlarmStatsRequest(schedule, true).toXml())
    }

    /**
     * Same request as requestAllAlarmHistory but for one patient id; a minutesTrend of 0 uses
     * chartConfig.lowIndex.
     */
    fun requestAlarmHistoryForItem(minutesTrend: Int, patientId: String) {

        // Build the request
        if (minutesTrend == 0)
        {
            // The configured window's start is sent as an explicit trend's is.
            var schedule = TimingSchedule(arrayListOf(patientId), ArrayList<Int>(), FileUtils.currentTime() - chartConfig.lowIndex * 60, -1)
            (serviceHolder!!.holder as DGMService).sendMessageAsync(PatientsAlarmStatsRequest(schedule, true).toXml())
        }
        else {
            var schedule = TimingSchedule(arrayListOf(patientId), ArrayList<Int>(), FileUtils.currentTime() - minutesTrend * 60, -1)
            (serviceHolder!!.holder as DGMService).sendMessageAsync(PatientsAlarmStatsRequest(schedule, true).toXml())
        }
    }

    /**
     * Clearing first keeps repeated calls (bootstrap, then connect) from duplicating entries.
     */
    fun reloadAlarmItems() {
        // Get the items and initialize the domain data
        this.alarmItems.clear()

        // Get all patients
        val domainModule = this.serviceHolder!!.getModule("Domain") as com.dorsaza.app.digistatmobile.modules.domain.DomainModule
        val dataList = domainModule.buildDomainItems(true)
        for (item in dataList)
        {
            val data = ValueFormatterAdapter()
            // Each element is cast to core.DomainItem; any other type throws ClassCastException.
            data.item = item as core.DomainItem
            if (data.hasPatient())
            {
                alarmItems.add(data)
            }
        }
    }

    override fun onModuleResumed() {
        super.onModuleResumed()
        this.refreshPendingCount()
    }

    /**
     * The base class handles the item first; only then is the label recomputed.
     */
    override fun showItem(objDomainItem: DomainItem?) {
        // Send info
        val str = String.format("onDomainItemDeselected: domainItem=%s", objDomainItem)
        Logger2.verbose(this.logTag, str)

        // Call base
        super.showItem(objDomainItem)

        // Update
        this.refreshPendingCount()
    }

    /**
     * Wraps the item in a new adapter as the selection; an item without a patient clears the
     * selection, after which the logged-in label keeps its count-1 form.
     */
    override fun updateItem(objItem: DomainItem) {
        if (objItem.hasPatient())
        {
            val domainItem = ValueFormatterAdapter()
            domainItem.item = objItem
            this.selectedItem = domainItem
        } else {
            this.selectedItem = null
        }
        this.refreshPendingCount()
    }

    /**
     * Returning true marks PatientRefBuffer and PatientRefList as handled, with 0 and 1 telling
     * the runnable which kind it received. The work runs later on the main looper, not before this
     * call returns.
     */
    override fun receive(message: ParsedMessage): Boolean {
        val str = String.format("onCommandReceived: %s", message)
        Logger2.verbose(this.logTag, str)
        if (message is PatientRefBuffer)
        {
            val handler = Handler(Looper.getMainLooper())
            handler.post(AlarmStatisticsResponseRunnable(this, message, 0))
            return true
        } else if (message is PatientRefList)
        {
            val handler = Handler(Looper.getMainLooper())
            handler.post(AlarmStatisticsResponseRunnable(this, message, 1))
            return true
        }

        return false
    }

    companion object {
        /**
         * Passed to every StateHolder this class creates, including the empty-config case in
         * onDataUpdated.
         */
        const val INITIAL_VALUE = 0
    }
}
