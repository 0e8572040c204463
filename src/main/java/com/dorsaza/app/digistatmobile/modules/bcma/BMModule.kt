package com.dorsaza.app.digistatmobile.modules.bcma

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.archive.Logger2
import app.cynelio.domain.BaseBmFragment
import app.cynelio.listeners2.PatientEventListener
import app.entries.EntryBuffer
import app.error.ErrorInfo
import app.error.ServerError
import app.message.XmlMessage
import app.model.NotesHolder
import app.model.NotesType
import app.model.display.Order
import app.modules.ModuleManager
import app.notification3.SwipeNotifier
import app.transfer.TransferQueue
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.keepalive.KeepAliveModule
import com.dorsaza.app.digistatmobile.service.DGMService
import core.DomainItem
import xml.ParsedMessage

/**
 * The BCMA module: keeps the orders of the domain's patients, requests them from BCMAManager and
 * counts the patients with orders to give or expired for the badge.
 */
class BMModule : DGMBaseDomainModule() {

    val TAG = "BMModule"

    var activity: BMActivity? = null
    var callbackHost: PatientEventListener? = null
    val patients = ArrayList<TransferQueue>()

    /** Next order status check, in epoch seconds; the keep-alive check moves it. */
    var lastUpdateTime = 0L

    val capabilities = EntryBuffer(0)
    val indicators = HashMap<NotesType, NotesHolder>()

    val hasCapabilities: Boolean
        get() = this.capabilities.entries.isNotEmpty()

    val alarmNotifier = SwipeNotifier()

    override fun setServiceHolder(objModuleManager: ModuleManager) {
        this.serviceHolder = objModuleManager
        val service = objModuleManager!!.holder as DGMService
        this.alarmNotifier.init(service, this, 1700)
        this.alarmNotifier.uri = Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/bcma_notif_audio")
    }

    override fun getDomainItemIdentifier(domainItem: DomainItem?): String? {
        if (domainItem == null || !domainItem.hasPatient()) {
            return null
        }
        return domainItem.patient.id
    }

    override fun isVisibleFor(objDomainItem: DomainItem): Boolean {
        return objDomainItem.hasPatient()
    }

    /**
     * Subscribes to the domain and to the keep-alive checks, which look at the order times, then
     * loads the patients and asks for their orders and allergies.
     */
    override fun onBootstrapCompleted(errorInfo: ErrorInfo?) {
        super.onBootstrapCompleted(errorInfo)
        if (errorInfo != null) {
            return
        }
        val domainModule = this.serviceHolder!!.getModule("Domain") as DomainModule
        if (!domainModule.subscribe(this)) {
            Logger2.warn(this.TAG, "subscribeToDomain: subscribe failed!")
        }
        val keepAlive = this.serviceHolder!!.getModule("KeepAlive") as KeepAliveModule?
        if (keepAlive != null && !keepAlive.subscriptions.contains(this)) {
            keepAlive.subscriptions.add(this)
        }
        this.loadPatientsFromDomain()
        this.requestOrders()
        this.requestAllergies()
        this.calculateAlarms()
    }

    override fun onBack() {
        super.onBack()
        this.loadPatientsFromDomain()
        this.requestOrders()
        this.requestAllergies()
        this.calculateAlarms()
    }

    override fun reset() {
        super.reset()
        val domainModule = this.serviceHolder!!.getModule("Domain") as DomainModule?
        domainModule?.unsubscribe(this)
        val keepAlive = this.serviceHolder!!.getModule("KeepAlive") as KeepAliveModule?
        keepAlive?.unsubscribe(this)
        this.activity = null
        this.callbackHost = null
        this.domainInfo = null
        this.patients.clear()
        this.lastUpdateTime = 0L
        this.alarmNotifier.clearNotifications()
        this.calculateAlarms()
    }

    /**
     * One queue per domain item with a patient; the orders arrive with the next orders answer.
     */
    fun loadPatientsFromDomain() {
        this.patients.clear()
        val module = this.serviceHolder!!.getModule("Domain") as DomainModule
        for (domainItem in module.buildDomainItems(true)) {
            val queue = TransferQueue()
            queue.item = domainItem
            if (queue.hasPatient()) {
                this.patients.add(queue)
            }
        }
    }

    fun requestOrders() {
        this.send("GetOrders_RQ", "")
    }

    fun requestPatientOrders(patientId: String) {
        this.send("GetPatientOrders_RQ", "<PatientID>" + TextUtils.htmlEncode(patientId) + "</PatientID>")
    }

    /**
     * Asks for one page of the orders that match the barcode, starting at offset.
     */
    fun requestFastOrders(offset: Int, barcode: String?) {
        this.send(
            "GetFastOrders_RQ",
            "<FastOrdersRequest><Offset>" + offset + "</Offset><Barcode>" +
                TextUtils.htmlEncode(barcode ?: "") + "</Barcode></FastOrdersRequest>"
        )
    }

    fun requestAllergies() {
        val message = XmlMessage()
        for (patient in this.patients) {
            message.items.add(patient.patientId)
        }
        val service = this.serviceHolder!!.holder as DGMService
        service.sendMessageAsync(message.toXml())
    }

    /**
     * pendingStatus counts the patients with orders ready to give, errorStatus those with only
     * expired ones; the badge shows their sum.
     */
    fun calculateAlarms() {
        var ready = 0
        var expired = 0
        for (patient in this.patients) {
            if (patient.hasFailed()) {
                ready++
            } else if (patient.hasCompleted()) {
                expired++
            }
        }
        this.pendingStatus = ready
        this.errorStatus = expired
        this.setStatus(ready + expired)
        val service = this.serviceHolder!!.holder as DGMService
        service.notifyModuleBadgesUpdated()
    }

    /**
     * Notifies each patient with orders ready to give, naming the orders, drops the notification
     * of the others, then sounds the refreshed notification.
     */
    fun playNextAlarm() {
        for (patient in this.patients) {
            if (patient.hasFailed()) {
                this.alarmNotifier.addNotification(patient, patient.failedTransfers.joinToString(", ") { it.label }, 1)
            } else {
                this.alarmNotifier.removeNotification(patient)
            }
        }
        this.alarmNotifier.refreshNotification()
    }

    /**
     * True when the order's label names one of its patient's allergies, ignoring case.
     */
    fun matchesAllergy(order: Order): Boolean {
        for (patient in this.patients) {
            if (patient.patientId == order.patientId) {
                for (allergy in patient.logEntries) {
                    val text = allergy.text
                    if (!text.isNullOrEmpty() && order.label.contains(text, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Files the orders and allergies of BCMAManager's answers under the patients, then hands the
     * answer to the visible BCMA screens on the main thread.
     */
    override fun receive(message: ParsedMessage): Boolean {
        if (message !is BMMessage) {
            return false
        }
        Logger2.verbose(this.TAG, String.format("onCommandReceived: %s", message.name))
        val error = if (message.isSuccess) null else ServerError(message.code, message.desc)
        if (error == null) {
            when (message.name) {
                "GetOrders_RS", "GetPatientOrders_RS" -> {
                    if (message.patientId == null) {
                        this.capabilities.entries.clear()
                        this.capabilities.entries.addAll(message.capabilities)
                    }
                    for (patient in this.patients) {
                        if (message.patientId == null || message.patientId == patient.patientId) {
                            patient.clearAll()
                            message.orders.filter { it.patientId == patient.patientId }.forEach { patient.addTransfer(it) }
                        }
                    }
                    this.calculateAlarms()
                }
                "GetAllergies_RS" -> for (patient in this.patients) {
                    patient.logEntries.clear()
                    message.allergies[patient.patientId]?.let { patient.logEntries.addAll(it) }
                }
                "PerformAction_RS" -> this.requestOrders()
            }
        }
        Handler(Looper.getMainLooper()).post {
            for (fragment in this.activity?.fragments2 ?: emptyList<Any>()) {
                if (fragment !is BaseBmFragment || !fragment.isVisible) {
                    continue
                }
                when (message.name) {
                    "GetOrders_RS" -> fragment.onOrdersUpdated(message.orders, error)
                    "GetPatientOrders_RS" -> fragment.onOrdersLoaded(message.patientId, message.orders, error)
                    "GetFastOrders_RS" -> fragment.onOrdersChanged(message.orders, error)
                    "GetOrderByBarcode_RS" -> fragment.onOrderSelected(message.orders.firstOrNull(), error)
                    "GetAllergies_RS" -> fragment.onAllergiesLoaded(ArrayList(message.allergies.values), error)
                    "PerformAction_RS" -> fragment.onActionSelected(error)
                }
            }
        }
        return true
    }

    private fun send(command: String, body: String) {
        val service = this.serviceHolder!!.holder as DGMService
        service.sendMessageAsync(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>BCMA</SourceModule>" +
                "<DestinationModule>BCMAManager</DestinationModule><Command>" + command + "</Command>" +
                "<Body>" + body + "</Body></MobileMessage>"
        )
    }
}
