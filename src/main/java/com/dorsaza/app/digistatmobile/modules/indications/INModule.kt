/*
 * Keeps indications for the patients of the current domain and turns them into a summary label and
 * a badge count. loadPatientsFromDomain rebuilds the patients list from the Domain module's items.
 * sendIndicationsRequest asks for indications by listing the patients' codes in an XML
 * GetIndications_RQ message. receive applies full or incremental replies to each patient's
 * indications list, pushes a per-bed level to the DomainStatus module and recomputes.
 * calculateIndications runs after most lifecycle events and reads patients, selectedItem and the
 * service's filter settings to set label, currentStatus and pendingStatus. Patients must be loaded
 * before a request is sent, because the request and every reply are matched against their codes.
 */
package com.dorsaza.app.digistatmobile.modules.indications

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.access.PatientFilter
import app.alarm.AlarmListItem
import app.archive.Logger2
import xml.ParsedMessage
import app.counters.CounterEntry
import app.data.state.ListContainer
import app.data.state.ResultList
import app.error.ErrorInfo
import storage.FileEntry
import app.modules.ModuleManager
import app.settings2.PropertyEntry
import app.tasks.CommandResultTask
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule
import com.dorsaza.app.digistatmobile.service.DGMService
import core.DomainItem
import java.util.Locale

/**
 * serviceHolder must be set through setServiceHolder before any callback that dereferences it with
 * !!, and its holder must be a DGMService for the casts to succeed.
 */
class INModule : DGMBaseDomainModule() {

    val TAG = "INModule"
    companion object {

        const val STATE_NONE = 0

    }
    /**
     * Only checked for null when logging option updates, and set to null by reset.
     */
    var activity: INActivity? = null
    /**
     * One entry per domain item that has a patient, replaced on each loadPatientsFromDomain;
     * replies are matched to entries by patientCode, ignoring case.
     */
    val patients = ArrayList<AlarmListItem>()

    /**
     * Stores the module manager and takes identifier from the in_module_name resource; a holder
     * that is not a DGMService makes the cast throw.
     */
    override fun setServiceHolder(objModuleManager: ModuleManager) {
        this.serviceHolder = objModuleManager
        val service = objModuleManager.holder as DGMService
        service.applicationContext.getSharedPreferences("INDICATIONS_PREF", Context.MODE_PRIVATE)
        identifier = service.applicationContext.getString(R.string.in_module_name)
        String.format("%s %s %s", service.applicationContext.getString(R.string.in_app_name), identifier, "11.1.0.0")
    }

    override fun onStart() {
        calculateIndications()
    }

    override fun onActivated() {
        calculateIndications()
    }

    override fun onDeactivated() {
        calculateIndications()
    }

    override fun onRefreshed() {
        calculateIndications()
    }

    /**
     * A null errorInfo means success and continues to onBootstrapCompleted; any error only shows
     * the connection toast and changes no state.
     */
    override fun onBootstrapFinished(errorInfo: ErrorInfo?) {
        if (errorInfo == null) {
            this.onBootstrapCompleted(errorInfo)
        } else {
            val service = this.serviceHolder!!.holder as DGMService
            service.showToast(service.getString(R.string.unable_to_establish_connection))
        }
    }

    override fun onBootstrapCompleted(errorInfo: ErrorInfo?) {
        super.onBootstrapCompleted(errorInfo)
        // The reload, subscription and request happen only while a command is pending; the label
        // is first reset to the no-alarm text, so it has a value before any reply arrives.
        if (this.isCommandPending && this.hasCommand()) {
            val service = this.serviceHolder!!.holder as DGMService
            this.label = service.getString(R.string.no_alarm_available)
            // Must come before sendIndicationsRequest, which builds its body from this list.
            this.loadPatientsFromDomain()
            val domainModule = this.serviceHolder!!.getModule("Domain") as DomainModule
            if (!domainModule.subscribe(this)) {
                Logger2.warn(this.TAG, "subscribeToDomain: subscribe failed!")
            }
            this.sendIndicationsRequest()
        }
        this.calculateIndications()
    }

    /**
     * Does nothing unless a command is pending; it uses the same reload, request and recalculate
     * order as onBootstrapCompleted before the base class moves on.
     */
    override fun onNext() {
        if (this.isCommandPending) {
            this.loadPatientsFromDomain()
            this.sendIndicationsRequest()
            this.calculateIndications()
            super.onNext()
        }
    }

    override fun onDataUpdated(objSysOpt: PropertyEntry) {
        // Only logs; listener is the literal text INActivity when an activity is attached, else
        // null.
        val listener = if (this.activity != null) "INActivity" else null
        val str = String.format("onSystemOptionUpdate: listener=%s, objSysOpt=%s", listener, objSysOpt)
        Logger2.verbose(this.TAG, str)
    }

    override fun getDomainItemIdentifier(domainItem: DomainItem?): String? {

        val str = String.format("getDomainItemIdentifier: domainItem=%s", domainItem)
        Logger2.verbose(this.TAG, str)

        // A null item or one without a patient has no identifier here.
        if (domainItem == null || !domainItem.hasPatient()) {
            return null
        }

        return domainItem.patient.id
    }

    override fun isVisibleFor(objDomainItem: DomainItem): Boolean {

        val str = String.format("isDomainItemSupported: domainItem=%s", objDomainItem)
        Logger2.verbose(this.TAG, str)

        return objDomainItem.hasPatient()
    }

    /**
     * Only logs; items are not stored, and patients keeps its current content.
     */
    override fun onItemsLoaded(items: ArrayList<*>?) {
        val str = String.format(Locale.getDefault(), "onMyPatientsBedDataChanged: marrPatients size: %d, arr=%s", this.patients.size, items)
        Logger2.verbose(this.TAG, str)
    }

    override fun onLogout(errorInfo: ErrorInfo?) {
        super.onLogout(errorInfo)
        // Recalculates only after a successful logout while a command is pending; onLoginCompleted
        // below follows the same rule.
        if (errorInfo == null && this.isCommandPending) {
            this.calculateIndications()
        }
    }

    override fun onLoginCompleted(errorInfo: ErrorInfo?) {
        super.onLoginCompleted(errorInfo)
        if (errorInfo == null && this.isCommandPending) {
            this.calculateIndications()
        }
    }

    /**
     * Unsubscribes only if a Domain module is registered. It then drops activity and domainInfo
     * and recalculates, so the label and badge are refreshed.
     */
    override fun reset() {
        super.reset()
        val module = this.serviceHolder!!.getModule("Domain") as DomainModule?
        if (module != null) {
            module.unsubscribe(this)
        } else {
            Logger2.warn(this.TAG, "unsubscribeFromDomain: WARN: domain module already null!")
        }
        Logger2.verbose(this.TAG, "unregisterDomainModuleListener")
        this.activity = null
        this.domainInfo = null
        this.calculateIndications()
    }

    /**
     * Uses one of two modes. If the Domain module has a pending item, only patients matching
     * selectedItem shape the label. Otherwise every visible patient is counted. Example for the
     * second mode: visible patients with 2, 0 and 3 alarms give indCount 5 and patientCount 2, the
     * indications_for_patients text with 5 and 2, and pendingStatus 5.
     */
    fun calculateIndications() {
        var patientCount = 0
        var indCount = 0
        // Zeroed first, so the early return below leaves pendingStatus at 0.
        this.pendingStatus = 0
        val domainModule = this.serviceHolder!!.getModule("Domain") as DomainModule
        val service = this.serviceHolder!!.holder as DGMService
        if (domainModule.hasPendingItem()) {
            // With no selected item there is nothing to match, so it returns without changing the
            // label or notifying the badges.
            if (!this.hasSelectedItem()) {
                Logger2.warn(this.TAG, "calculateIndications: WARN: no hasCurrentDomainItemContainer")
                return
            }
            var patientFound = false
            for (alarmListItem in this.patients) {
                // Ids are compared ignoring case; several entries with the same id each add to the
                // counts.
                if (alarmListItem.item.hasPatient()
                    && alarmListItem.item.patient.id.equals(this.selectedItem.item.patient.id, ignoreCase = true)
                ) {
                    val count1 = alarmListItem.getAlarmCount()
                    if (count1 > 0) {
                        indCount += count1
                        patientCount++
                    }
                    // One matching entry with 3 alarms gives patientCount 1 and indCount 3, so the
                    // label is indications_for_one_patient with 3 and 1. An entry with no alarms
                    // gives the no_alarm_available text.
                    this.currentStatus = patientCount
                    if (this.currentStatus > 0) {
                        if (this.currentStatus == 1) {
                            if (indCount == 1) {
                                this.label = service.getString(R.string.one_ind_for_one_patient)
                            } else {
                                this.label = String.format(service.getString(R.string.indications_for_one_patient), indCount, patientCount)
                            }
                        } else {
                            this.label = String.format(service.getString(R.string.indications_for_patients), indCount, patientCount)
                        }
                    } else {
                        this.label = service.getString(R.string.no_alarm_available)
                    }
                    patientFound = true
                }
                // Adds the alarm count of every patient in the loop, not only the matching one.
                this.pendingStatus = this.pendingStatus + alarmListItem.getAlarmCount()
            }
            androidx.savedstate.SavedStateHelpers.logInfo("calculateAlarms: patient found in domain: %s", 1, this.TAG, arrayOf<Any>(patientFound))
            if (patientFound) {
                service.notifyModuleBadgesUpdated()
                return
            } else {
                // No entry matched the selection, so the status is cleared and the label says the
                // patient is not in the domain; the badges are still refreshed.
                this.currentStatus = 0
                this.label = service.getString(R.string.patient_not_found_in_domain)
                service.notifyModuleBadgesUpdated()
                return
            }
        }
        // Default mode: every patient can contribute, subject to the my-patients filter.
        for (alarmListItem2 in this.patients) {
            // The filter applies only when the my-patient option is enabled, and only to inactive
            // beds; active beds are always counted.
            if (service != null && service.getMyPatientOptionStatus().isEnabled) {
                val bedData = alarmListItem2.item.bed
                if (!bedData.isActive) {
                    val myPatientsMode = service.getMyPatientsMode()
                    val filter = myPatientsMode?.target
                    // Beds not covered by the current "my patients" filter show no count
                    val hideCount = when (filter) {
                        PatientFilter.ONLY_MY_PATIENTS -> !bedData.isAssignedToMe
                        PatientFilter.UNASSIGNED -> !bedData.isAssignedToOthers
                        PatientFilter.DISCONNECTED -> !bedData.isAssignedToMe
                        PatientFilter.ALL -> !bedData.isAssignedToMe && !bedData.isAssignedToOthers
                        else -> true
                    }
                    // Hidden beds get empty countText and add nothing to indCount or patientCount.
                    if (hideCount) {
                        alarmListItem2.countText = ""
                        continue
                    }
                }
            }
            // Counted beds show their alarm count as text, for example "4" for 4 alarms, and empty
            // text when they have none.
            val count2 = alarmListItem2.getAlarmCount()
            if (count2 > 0) {
                indCount += count2
                patientCount++
                alarmListItem2.countText = "" + count2
            } else {
                alarmListItem2.countText = ""
            }
        }
        // One patient with one indication gets the singular text. One patient with more, or
        // several patients, gets the formatted text with indCount then patientCount. Zero patients
        // gives no_alarm_available.
        this.currentStatus = patientCount
        if (this.currentStatus > 0) {
            if (this.currentStatus == 1) {
                if (indCount == 1) {
                    this.label = service.getString(R.string.one_ind_for_one_patient)
                } else {
                    this.label = String.format(service.getString(R.string.indications_for_one_patient), indCount, patientCount)
                }
            } else {
                this.label = String.format(service.getString(R.string.indications_for_patients), indCount, patientCount)
            }
        } else {
            this.label = service.getString(R.string.no_alarm_available)
        }
        // The badge total covers only the beds counted above.
        this.pendingStatus = indCount
        service.notifyModuleBadgesUpdated()
    }

    override fun onBack() {
        super.onBack()
        // Going back requests indications again for the current patient list and recalculates.
        this.sendIndicationsRequest()
        this.calculateIndications()
    }

    /**
     * Returns the highest status among the indications of every entry whose patientCode matches,
     * ignoring case. Example: statuses 1, 3 and 2 give 3. The result is 0 when no entry matches or
     * no status is positive.
     */
    fun getMaxIndicationLevel(patientRef: String): Int {
        var level = 0
        for (alarmListItem in this.patients) {
            if (alarmListItem.patientCode.equals(patientRef, ignoreCase = true)) {
                val fileList: MutableList<FileEntry> = alarmListItem.indications
                val it3 = fileList.iterator()
                while (it3.hasNext()) {
                    val status = it3.next().status
                    if (status > level) {
                        level = status
                    }
                }
            }
        }
        return level
    }

    /**
     * Adds one paRef element per patient code, in list order, and sends the message
     * asynchronously. Codes A1 and B2 give <paRef>A1</paRef><paRef>B2</paRef>; with no patients
     * the PatientRefs element is empty.
     */
    fun sendIndicationsRequest() {
        val arrayList: MutableList<String> = ArrayList()
        val it = this.patients.iterator()
        while (it.hasNext()) {
            arrayList.add(it.next().patientCode)
        }
        val service = this.serviceHolder!!.holder as DGMService
        var body = ""
        val it2: Iterator<String> = arrayList.iterator()
        while (it2.hasNext()) {
            body = body + String.format("<paRef>%s</paRef>", it2.next())
        }
        // The three fixed names fill the source, destination and command placeholders, and the
        // joined refs fill the body.
        val message = String.format(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule>" +
                "<DestinationModule>%s</DestinationModule><Command>%s</Command>" +
                "<Body><IndicationsRequest><PatientRefs>%s</PatientRefs></IndicationsRequest></Body></MobileMessage>",
            "INDICATIONSMOBILE",
            "IndicationsMobileManager",
            "GetIndications_RQ",
            body
        )
        service.sendMessageAsync(message)
    }

    /**
     * True when any entry with this code has at least one alarm; the loop runs past the first
     * match, but the result is the same.
     */
    fun hasIndicationForPatient(patientRef: String): Boolean {
        val it = this.patients.iterator()
        var found = false
        while (it.hasNext()) {
            val alarmListItem = it.next()
            if (alarmListItem.patientCode.equals(patientRef, ignoreCase = true)
                && alarmListItem.getAlarmCount() > 0
            ) {
                found = true
            }
        }
        return found
    }

    fun loadPatientsFromDomain() {
        // Replaces the whole list with new entry objects, so indications held by the old entries
        // are not carried over.
        this.patients.clear()
        val module = this.serviceHolder!!.getModule("Domain") as DomainModule
        for (domainItem in module.buildDomainItems(true)) {
            val alarmListItem = AlarmListItem()
            alarmListItem.item = domainItem
            // Items without a patient are left out, so replies cannot match them.
            if (alarmListItem.hasPatient()) {
                this.patients.add(alarmListItem)
            }
        }
    }

    /**
     * Reduces the patient's indications to one level from 0 to 3 and sends it under the
     * INDICATIONSMOBILE key for the patient's bed. Nothing happens when no DomainStatus module is
     * registered.
     */
    fun sendDomainStatus(alarmListItem: AlarmListItem) {
        val domainModule = this.serviceHolder!!.getModule("DomainStatus") as DomainStatusModule?
        if (domainModule != null) {
            val counterEntry = CounterEntry()
            counterEntry.key = "INDICATIONSMOBILE"
            counterEntry.slot = 0
            val it = alarmListItem.indications.iterator()
            while (it.hasNext()) {
                val fileEntry = it.next()
                val slot = counterEntry.slot
                var dominosStatus = 0
                // Keep the highest indication level found among the entries
                if (slot < if (fileEntry.status == 1) 1 else if (fileEntry.status == 2) 2 else if (fileEntry.status == 3) 3 else 0) {
                    if (fileEntry.status == 1) {
                        dominosStatus = 1
                    } else if (fileEntry.status == 2) {
                        dominosStatus = 2
                    } else if (fileEntry.status == 3) {
                        dominosStatus = 3
                    }
                    counterEntry.slot = dominosStatus
                }
            }
            domainModule.updateBed(counterEntry, alarmListItem.bedId)
        }
    }

    override fun showItem(objDomainItem: DomainItem?) {
        val str = String.format("onDomainItemDeselected: domainItem=%s", objDomainItem)
        Logger2.verbose(this.TAG, str)
        // The base class shows the item first, and recalculation then uses whatever selection
        // results.
        super.showItem(objDomainItem)
        this.calculateIndications()
    }

    override fun updateItem(objItem: DomainItem) {
        // An item with a patient is wrapped as the new selectedItem, otherwise the selection is
        // cleared; the pending-item mode of calculateIndications matches against it.
        if (objItem.hasPatient()) {
            val alarmListItem = AlarmListItem()
            alarmListItem.item = objItem
            this.selectedItem = alarmListItem
        } else {
            this.selectedItem = null
        }
        this.calculateIndications()
    }

    /**
     * Handles two reply types and returns true for both, or false for any other message.
     */
    override fun receive(parsedMessage: ParsedMessage): Boolean {
        val str = "onCommandReceived: %s"
        val format = String.format(str, parsedMessage)
        Logger2.verbose(this.TAG, format)
        // A full reply replaces the indications of each patient whose code matches an item title,
        // ignoring case.
        if (parsedMessage is ListContainer) {
            val listContainer = parsedMessage
            val list = ArrayList<AlarmListItem>()
            // If the reply is not ok, nothing changes, but a result task with an empty list is
            // still posted.
            if (listContainer.isOk) {
                for (nl in listContainer.items) {
                    for (alarmListItem in this.patients) {
                        if (nl.title.equals(alarmListItem.patientCode, ignoreCase = true)) {
                            val files = alarmListItem.indications
                            // Clearing before addAll keeps repeated replies from adding duplicate
                            // entries.
                            files.clear()
                            files.addAll(nl.entries)
                            list.add(alarmListItem)
                        }
                    }
                }
                // Status is pushed only for patients this reply touched, and before recalculating.
                for (alarmListItem2 in list) {
                    this.sendDomainStatus(alarmListItem2)
                }
                this.calculateIndications()
            }
            // Runs the result task on the main thread with the updated patients; this path passes
            // 0 and the ResultList path passes 1.
            Handler(Looper.getMainLooper()).post(CommandResultTask(this, list, parsedMessage, 0))
            return true
        }
        // Incremental reply: position 1 adds the selection to the matching patient's indications,
        // and position 0 removes every entry with the same name. Other positions change nothing
        // and do not mark the patient as updated.
        if (parsedMessage is ResultList) {
            val resultList = parsedMessage
            val list2: MutableList<AlarmListItem> = ArrayList<AlarmListItem>()
            if (resultList.isOk) {
                for (state in resultList.items) {
                    for (alarmListItem3 in this.patients) {
                        if (state.selection.id.equals(alarmListItem3.patientCode, true)) {
                            val position = state.position
                            val files2: MutableList<FileEntry> = alarmListItem3.indications
                            if (position == 1) {
                                files2.add(state.selection)
                                list2.add(alarmListItem3)
                            } else if (position == 0) {
                                // Matches are collected first and removed afterwards, because
                                // removing from files2 while iterating over it would throw
                                // ConcurrentModificationException.
                                val fileList = ArrayList<FileEntry>()
                                for (fileEntry in files2) {
                                    if (fileEntry.name == state.selection.name) {
                                        fileList.add(fileEntry)
                                    }
                                }
                                val itremove = fileList.iterator()
                                while (itremove.hasNext()) {
                                    files2.remove(itremove.next())
                                }
                                fileList.clear()
                                list2.add(alarmListItem3)
                            }
                        }
                    }
                }
                for (alarmListItem4 in list2) {
                    this.sendDomainStatus(alarmListItem4)
                }
                this.calculateIndications()
            }
            // Posted whether or not the reply was ok.
            Handler(Looper.getMainLooper()).post(CommandResultTask(this, list2, parsedMessage, 1))
            return true
        }
        return false
    }
}
