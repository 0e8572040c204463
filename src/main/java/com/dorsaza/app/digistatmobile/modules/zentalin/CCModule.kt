/*
 * Acts as a patient-bound domain module that mirrors the Domain module's patient list, keeps a
 * status label current and routes incoming server messages to the main thread. Lifecycle and login
 * callbacks funnel into updatePendingText, which reads the shared patients list and selectedItem,
 * so loadPatients must run before it for the count to reflect the latest domain. Bootstrap
 * subscribes this module to the Domain and DomainStatus modules and reset unsubscribes it again.
 * The receive method matches each parsed message type in a fixed order and posts it to the main
 * looper as a CommandDispatch or DispatchTask tagged with an integer code. stopMonitor clears
 * local monitor state and sends an XML stop request naming the bed.
 */
package com.dorsaza.app.digistatmobile.modules.zentalin

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.savedstate.SavedStateHelpers
import app.access.PatientFilter
import app.archive.Logger2
import app.cdss.CommandDispatch
import app.cdss.ui.DeviceParameterInfoCallback
import app.cdss.DispatchTask
import app.cdss.messages.CountHolder
import app.cdss.messages.CountedItems
import app.cdss.messages.CountedItemsB
import app.cdss.messages.CountedItemsC
import app.cdss.messages.EmptyAck
import app.cdss.messages.EmptyCommand
import app.cdss.messages.EmptyEvent
import app.cdss.messages.EmptyNotice
import app.cdss.messages.EmptyQuery
import app.cdss.messages.EmptyReply
import app.cdss.messages.EmptyResponse
import app.cdss.messages.EnabledItems
import app.cdss.messages.ItemHolder
import app.cdss.messages.ItemHolderB
import app.cdss.messages.ItemHolderC
import app.cdss.messages.ItemHolderD
import app.cdss.messages.ItemHolderE
import app.cdss.messages.ItemListC
import app.cdss.messages.LimitedItems
import app.cdss.messages.ParamsRequest
import app.cdss.messages.PayloadHolder
import app.cdss.model.DeviceListState
import app.cdss.model.RuleConfig
import app.cdss.model.KeyValueRule
import app.cdss.model.RuleItem
import app.cdss.ui.RuleFragment
import xml.CommandResponse
import xml.ParsedMessage
import app.counters.CounterMap
import app.error.ErrorInfo
import app.error.ServerError
import app.model3.EntryWrapper
import app.modules.ModuleManager
import app.settings2.PropertyEntry
import app.ui.listener.ItemActionListener
import app.util.StringUtils2
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule
import com.dorsaza.app.digistatmobile.service.DGMService
import core.DomainItem
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Serves both as a domain module and as the list item listener; the patients list, activity and
 * monitor fields below are shared across the callbacks.
 */
class CCModule : DGMBaseDomainModule(), ItemActionListener {
    val TAG = "CCModule"
    /**
     * Filled only by loadPatients, and only with entries that carry a patient; updatePendingText
     * counts it and onItemsLoaded logs its size.
     */
    val patients = ArrayList<EntryWrapper>()
    /**
     * Cleared in reset; onItemAction and the ParamsRequest branch of receive do nothing useful
     * while it is null.
     */
    var activity: CCActivity? = null
    /**
     * stopMonitor refuses to send anything unless this is true, and sets it back to false before
     * sending.
     */
    var monitoring = false
    var monitor: DeviceListState? = null
    var handler: DeviceParameterInfoCallback? = null

    /**
     * Returns the patient id, or null both when the item is missing and when it has no patient, so
     * callers cannot tell those two cases apart.
     */
    override fun getDomainItemIdentifier(domainItem: DomainItem?): String? {
        Logger2.verbose(TAG, String.format("getDomainItemIdentifier: domainItem=%s", domainItem))
        return if (domainItem == null || !domainItem.hasPatient()) null else domainItem.patient.id
    }

    /**
     * Only items that carry a patient make this module visible.
     */
    override fun isVisibleFor(objDomainItem: DomainItem): Boolean {
        Logger2.verbose(TAG, String.format("isDomainItemSupported: domainItem=%s", objDomainItem))
        return objDomainItem.hasPatient()
    }

    override fun onDataUpdated(objSysOpt: PropertyEntry) {
        Logger2.verbose(TAG, String.format("onSystemOptionUpdate: objSysOpt=%s", objSysOpt))
    }

    /**
     * The holder is cast to DGMService, so any other holder type throws ClassCastException; the
     * identifier comes from a string resource.
     */
    override fun setServiceHolder(objModuleManager: ModuleManager) {
        serviceHolder = objModuleManager
        val activity = (objModuleManager.holder as DGMService).applicationContext
        activity.getSharedPreferences("ZENTALIN_PREFS", Context.MODE_PRIVATE)
        identifier = activity.getString(R.string.module_ccmodule)
        String.format(
            "%s %s %s",
            activity.getString(R.string.app_name_full),
            identifier,
            "11.1.0.0"
        )
    }

    override fun onStart() {
        updatePendingText()
    }

    /**
     * Runs only while a command is pending; the patients are reloaded before the label is
     * recomputed so the count uses the fresh list, and the base step runs last.
     */
    override fun onNext() {
        if (isCommandPending()) {
            loadPatients()
            updatePendingText()
            super.onNext()
        }
    }

    override fun onModuleResumed() {
        super.onModuleResumed()
        updatePendingText()
    }

    /**
     * On a pending command this loads the patients and subscribes to both modules; a failed
     * subscription is only logged and the label is still refreshed.
     */
    override fun onBootstrapCompleted(error: ErrorInfo?) {
        super.onBootstrapCompleted(error)
        if (isCommandPending()) {
            loadPatients()
            // The result is cast to a non-null DomainModule, so a missing module throws here
            // instead of skipping the subscription.
            val domainModule = serviceHolder!!.getModule("Domain") as DomainModule
            if (!domainModule.subscribe(this)) {
                Logger2.warn(TAG, "subscribeToDomain: subscribe failed!")
            }
            val domainStatusModule = serviceHolder!!.getModule("DomainStatus") as DomainStatusModule
            if (!domainStatusModule.subscribe(this)) {
                Logger2.warn(TAG, "subscribeToDomainStatus: subscribe failed!")
            }
        }
        updatePendingText()
    }

    override fun reset() {
        super.reset()
        // This lookup is cast as nullable, so a missing Domain module is logged instead of
        // unsubscribed.
        val domainModule = serviceHolder!!.getModule("Domain") as DomainModule?
        if (domainModule != null) domainModule.unsubscribe(this) else Logger2.warn(
            TAG,
            "unsubscribeFromDomain: WARN: domain module already null!"
        )
        val domainStatusModule = serviceHolder!!.getModule("DomainStatus") as DomainStatusModule
        domainStatusModule.unsubscribe(this)
        Logger2.verbose(TAG, "unregisterDomainModuleListener")
        // With the activity and domain info dropped, the label computed next reflects the reset
        // state.
        this.activity = null
        domainInfo = null
        updatePendingText()
    }

    /**
     * Only logs the current patient count and the incoming list; nothing is stored.
     */
    override fun onItemsLoaded(list: ArrayList<out Any>?) {
        val count = patients.size
        Logger2.verbose(
            TAG,
            String.format(
                Locale.getDefault(),
                "onMyPatientsBedDataChanged: marrPatients size: %d, arr=%s",
                count,
                list
            )
        )
    }

    override fun onItemAction(counterMap: CounterMap, position: Int) {
        // Entries without a patient and a missing activity end the action silently. Only visible
        // RuleFragments are told of the selection.
        if (!counterMap.hasPatient()) return

        val activity = activity ?: return

        // The same patient reference and position go to every visible RuleFragment; null and other
        // fragment types are skipped.
        val patient = counterMap.getPatientRef()

        for (aFragment in activity.getFragments2()) {
            if (aFragment == null || aFragment !is RuleFragment) continue
            if (!aFragment.isVisible)
                continue
            aFragment.onPatientSelected(position, patient)
        }

    }

    /**
     * Rebuilds the list from scratch; for example, five domain items of which two lack a patient
     * leave three entries.
     */
    fun loadPatients() {
        patients.clear()
        val activity = serviceHolder!!.getModule("Domain") as DomainModule
        val lstDomainItems = activity.buildDomainItems(true)
        for (domainItem in lstDomainItems) {
            val objEntryWrapper = EntryWrapper()
            objEntryWrapper.item = domainItem
            if (objEntryWrapper.hasPatient()) patients.add(objEntryWrapper)
        }
    }

    /**
     * Produces one of three labels: the locked text when no user is logged in, a pending text
     * while the Domain module has a pending item, or a count of patients passing the "my patients"
     * filter.
     */
    fun updatePendingText() {

        if (!isUserLoggedIn()) {
            label = (serviceHolder!!.holder as DGMService)
                .getString(R.string.module_locked)
            return
        }

        val domain = serviceHolder!!.getModule("Domain") as DomainModule
        // Cast as nullable, so with no service holder the filter is skipped and every patient is
        // counted.
        val activity = serviceHolder!!.holder as DGMService?
        val patients = patients
        if (domain.hasPendingItem()) {
            // The pending label is formatted with the fixed count 1, not with the list size.
            label = String.format(context!!.getString(R.string.pending_two), 1)
            if (hasSelectedItem()) {
                // check that the selected patient is still part of the domain
                var hasPatient = false
                for (patient in patients) {
                    if (!patient.hasPatient()) {
                        continue
                    }
                    // Entries are matched by patient id; selectedItem is dereferenced without a
                    // check because hasSelectedItem returned true.
                    if (patient.getPatientId() != selectedItem!!.item.getPatientId()) {
                        continue
                    }
                    hasPatient = true
                    break
                }
                Logger2.verbose(
                    TAG,
                    String.format("calculatePending: patient found in domain: %s", hasPatient)
                )
                // When the selected patient has left the domain, the count text is replaced by the
                // plain pending text.
                if (!hasPatient) {
                    label = context!!.getString(R.string.module_pending)
                }
            }
        } else {
            // count the patients that pass the current "my patients" filter
            var count = 0
            for (objEntry in patients) {
                // The filter applies only when the my-patient option is enabled, and beds that are
                // disconnected are always counted; for example, in ONLY_MY_PATIENTS mode with
                // three connected beds of which one is assigned to me plus one disconnected bed,
                // the count is 2.
                if (activity != null && activity.getMyPatientOptionStatus().isEnabled()) {
                    val objBedInfo = objEntry.item.bed
                    if (!objBedInfo.isDisconnected) {
                        // ONLY_MY_PATIENTS and DISCONNECTED both skip beds not assigned to me,
                        // UNASSIGNED skips beds not assigned to others, ALL skips beds assigned to
                        // nobody, and a null or other mode skips every connected bed.
                        val skip = when (activity.getMyPatientsMode()?.target as PatientFilter?) {
                            PatientFilter.ONLY_MY_PATIENTS -> !objBedInfo.isAssignedToMe
                            PatientFilter.UNASSIGNED -> !objBedInfo.isAssignedToOthers
                            PatientFilter.DISCONNECTED -> !objBedInfo.isAssignedToMe
                            PatientFilter.ALL -> !objBedInfo.isAssignedToMe && !objBedInfo.isAssignedToOthers
                            else -> true
                        }
                        if (skip) {
                            continue
                        }
                    }
                }
                count++
            }
            label = String.format(context!!.getString(R.string.pending_two), count)
        }
    }

    /**
     * Null and empty text are accepted outright; any other text is accepted only when
     * StringUtils2.matches accepts it against the literal with the flag set to true.
     */
    public override fun validate(txt: String?): Boolean {
        val isEmpty = txt == null || txt.length == 0
        return isEmpty || txt != null && StringUtils2.matches(txt, "INDICATIONSMOBILE", true)
    }

    /**
     * Returns false and sends nothing when no monitoring is active; state is cleared before the
     * request goes out, so a second call returns false.
     */
    fun stopMonitor(objDomainItem: DeviceListState): Boolean {
        Logger2.verbose(TAG, "stopMonitor")
        if (!monitoring) {
            Logger2.warn(TAG, "stopMonitor: WARN: was not acquiring!")
            return false
        }
        monitoring = false
        if (monitor != null) {
            // New empty collections are assigned instead of clearing the old ones, so any code
            // still holding the previous map or list keeps its contents.
            monitor!!.devicesMap = LinkedHashMap<Any?, Any?>()
            monitor!!.devicesList = ArrayList<Any?>()
        }
        monitor = null

        // The bed id of the monitored item becomes the ID element of the request body.
        val entry = objDomainItem.item
        // Logs the same XML that is sent below.
        SavedStateHelpers.logInfo(
            "stopMonitor: %s",
            1,
            TAG,
            arrayOf<Any?>(
                String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<MobileMessage>" +
                            "<SourceModule>%s</SourceModule>" +
                            "<DestinationModule>%s</DestinationModule>" +
                            "<Command>%s</Command>" +
                            "<Body>" +
                            "<ID>%s</ID>" +
                            "</Body>" +
                            "</MobileMessage>",
                    "ZENTALIN",
                    "ZentaLinManager",
                    "MonitorStop_RQ",
                    entry.bedId
                )
            )
        )

        // The four placeholders fill SourceModule, DestinationModule, Command and ID in that
        // order; the return value of the async send becomes the result of stopMonitor.
        val result = (serviceHolder!!.holder as DGMService)
            .sendMessageAsync(
                String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<MobileMessage>" +
                            "<SourceModule>%s</SourceModule>" +
                            "<DestinationModule>%s</DestinationModule>" +
                            "<Command>%s</Command>" +
                            "<Body>" +
                            "<ID>%s</ID>" +
                            "</Body>" +
                            "</MobileMessage>",
                    "ZENTALIN",
                    "ZentaLinManager",
                    "MonitorStop_RQ",
                    entry.bedId
                )
            )
        return result
    }

    override fun showItem(objDomainItem: DomainItem?) {
        Logger2.verbose(TAG, String.format("onDomainItemDeselected: domainItem=%s", objDomainItem))
        super.showItem(objDomainItem)
        updatePendingText()
    }

    /**
     * Items without a patient clear the selection; the label is recomputed so the domain check in
     * updatePendingText uses the new selection.
     */
    override fun updateItem(objItem: DomainItem) {
        if (objItem.hasPatient()) {
            val objEntryWrapper = EntryWrapper()
            objEntryWrapper.item = objItem
            selectedItem = objEntryWrapper
        } else selectedItem = null
        updatePendingText()
    }

    override fun onActivated() {
        updatePendingText()
    }

    override fun onDeactivated() {
        updatePendingText()
    }

    override fun onRefreshed() {
        updatePendingText()
    }

    public override fun onLoginCompleted(error: ErrorInfo?) {
        super.onLoginCompleted(error)
        // The label is refreshed only after a successful login while a command is pending.
        if (error == null && isCommandPending()) {
            updatePendingText()
        }
    }

    public override fun onLogout(error: ErrorInfo?) {
        super.onLogout(error)
        Logger2.verbose(TAG, String.format("onLogout: error=%s", error))
        // The label is replaced whatever the error, and badges are notified so the shown label
        // follows.
        label = (serviceHolder!!.holder as DGMService).getString(R.string.module_withkey)
        (serviceHolder!!.holder as DGMService)
            .notifyModuleBadgesUpdated()
    }

    /**
     * Success forwards to onBootstrapCompleted with a null error; failure only shows a toast, so
     * no patients are loaded and no subscription is made.
     */
    public override fun onBootstrapFinished(error: ErrorInfo?) {
        if (error == null) {
            onBootstrapCompleted(error)
            return
        }
        val activity = serviceHolder!!.holder as DGMService
        activity.showToast(activity.getString(R.string.alert_es))
    }

    /**
     * Each recognised type is posted to the main looper with its own integer code and reported as
     * handled; the checks run in order, so a message matching several types takes the first
     * branch.
     */
    override fun receive(message: ParsedMessage): Boolean {
        Logger2.verbose(
            TAG, String.format(
                "onCommandReceived: %s",
                message
            )
        )
        if (message is ItemHolderC) {
            // Only successful answers are dispatched. The others are logged and still reported as
            // handled.
            if (message.isOk()) {
                // Posting to the main looper lets receive return at once while the dispatch runs
                // on the UI thread.
                Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 0))
                return true
            }
            SavedStateHelpers.logWarn("onCommandReceived: WARN: failure in response", 0, TAG, arrayOf<Any?>())
            return true
        }
        if (message is PayloadHolder) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 2))
            return true
        }
        if (message is EmptyNotice) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 4))
            return true
        }
        if (message is EmptyResponse) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 5))
            return true
        }
        if (message is EmptyCommand) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 6))
            return true
        }
        if (message is ItemHolder) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 7))
            return true
        }
        if (message is EnabledItems) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 8))
            return true
        }
        if (message is CountedItemsC) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 9))
            return true
        }
        // Key-value rules are merged before dispatch; for example, items A (key-value, three
        // subitems), B (plain) and C (key-value) end as A holding copies of the first subitems of
        // A and C, B unchanged and C removed.
        if (message is ItemListC) {
            val lstRules = ArrayList<RuleItem>()
            var onceAdded = false
            val items = message.items.filterIsInstance<RuleConfig>()
            for (objEntry in items) {
                // buildItem runs first so that isKeyAndValue and item reflect the built state.
                objEntry.buildItem()
                Logger2.debug(
                    TAG,
                    String.format("GetPatientRuleOptionsRS: DEBUG: %s", objEntry)
                )

                // copy the first item of each key-value rule
                if (objEntry.isKeyAndValue()) {
                    val objK = objEntry.item as KeyValueRule
                    // Only the first subitem of each key-value rule is copied; the others are lost
                    // when the surviving rule's items are replaced below.
                    val itemOld = objK.items[0] as RuleItem
                    val optValue = itemOld.value
                    val optMin = itemOld.minValue
                    val optMax = itemOld.maxValue

                    // A new RuleItem with the same fields is built and its listData filled from
                    // the old one, so the copy has its own list holding the same elements.
                    val itemKey =
                        RuleItem(itemOld.key, itemOld.label, optValue, itemOld.type, itemOld.position, optMin, optMax)
                    itemKey.listData.addAll(itemOld.listData)
                    lstRules.add(itemKey)
                    // Each key-value entry gets its key from a string resource, including entries
                    // removed later.
                    objEntry.key = context!!.getString(R.string.menuetco2)
                }
            }
            if (lstRules.isNotEmpty()) {
                // keep only the first key-value rule and move all collected items into it
                var kv = KeyValueRule()
                val objIt = message.items.iterator()
                while (objIt.hasNext()) {
                    val objRule = objIt.next() as RuleConfig
                    val rule = objRule.item
                    if (rule is KeyValueRule) {
                        if (onceAdded) {
                            // Removal goes through the iterator, so message.items is changed in
                            // place while being walked.
                            objIt.remove()
                            continue
                        }
                        kv = rule
                        onceAdded = true
                    }
                }
                // The surviving rule ends up holding exactly the collected copies, in the order
                // their rules appeared.
                kv.items.clear()
                kv.items.addAll(lstRules)
            }
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 10))
            return true
        }
        if (message is EmptyQuery) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 12))
            return true
        }
        if (message is EmptyAck) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 11))
            return true
        }
        // Only the body is handed to the task with code 0, together with a plain error or null;
        // with no activity the message is logged and dropped but still reported as handled.
        if (message is ParamsRequest) {
            Logger2.verbose(
                TAG, String.format(
                    "onCommandReceived::AcquisitionRQ"
                )
            )
            var errCommand: ServerError? = null
            // An error is built only when the request reports one, so the task receives null
            // otherwise.
            if (!message.isOk()) {
                // toResponseCommand casts the message to CommandResponse, so this relies on
                // ParamsRequest being one.
                errCommand = toResponseCommand(message)
            }
            if (activity != null) Handler(Looper.getMainLooper()).post(
                DispatchTask(
                    this,
                    message.body,
                    0,
                    errCommand
                )
            ) else Logger2.verbose(
                TAG,
                String.format("onCommandReceived:AcquisitionRQ: WARN: no listener attached")
            )
            return true
        }

        if (message is ItemHolderB) {
            // the task reads the error through a shared reference
            val errCommand = Ref.ObjectRef<ServerError?>()
            if (!message.isOk()) errCommand.element = toResponseCommand(message)
            // Unlike the ParamsRequest branch, the whole message is passed with code 1 and no
            // activity check is made.
            Handler(Looper.getMainLooper())
                .post(DispatchTask(this, message, 1, errCommand))
            return true
        }
        if (message is ItemHolderE) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 13))
            return true
        }
        if (message is ItemHolderD) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 14))
            return true
        }
        if (message is EmptyEvent) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 15))
            return true
        }
        if (message is EmptyReply) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 16))
            return true
        }
        if (message is LimitedItems) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 17))
            return true
        }
        if (message is CountedItems) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 18))
            return true
        }
        if (message is CountedItemsB) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 1))
            return true
        }
        if (message is CountHolder) {
            Handler(Looper.getMainLooper()).post(CommandDispatch(this, message, 3))
            return true
        }
        // False tells the caller the message type is not handled by this module.
        return false
    }


    companion object {

        const val DEFAULT_STATE = 0

        /**
         * Casts the message to CommandResponse, which throws ClassCastException for other types,
         * and returns a ServerError built from its error message and code only when isError is
         * true, otherwise null.
         */
        @JvmStatic
        fun toResponseCommand(objConnectorEvent: ParsedMessage?): ServerError? {
            val body: CommandResponse
            body = objConnectorEvent as CommandResponse
            val failure: Boolean
            failure = body.isError()
            val objCmd: ServerError?
            if (failure) objCmd = ServerError(
                body.errorMessage, body.errorCode
            ) else objCmd = null
            return objCmd
        }
    }
}
