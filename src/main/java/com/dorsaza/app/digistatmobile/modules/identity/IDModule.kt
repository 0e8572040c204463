/*
 * Runs the identity side of the app on top of a domain module: it tracks beds and unassigned
 * devices, sends XML requests to the IdentityManager destination and turns replies and server
 * events into runnables posted to the main looper. setServiceHolder must come first, because it
 * creates the settings and cache policy that every other method dereferences with !!. Login and
 * bootstrap then reload device formats, rebuild the active-bed list and, in FULL identity mode,
 * ask for unassigned devices. System option updates are saved to SharedPreferences and forwarded
 * to the UI through the main looper. The shared state is the unassigned-device set records, the
 * active-bed list and three counters, which updateSummary turns into the label shown on the
 * widgets.
 */
package com.dorsaza.app.digistatmobile.modules.identity

import app.lazy.CacheClearPolicy
import app.ui.util.DispatchRunnable
import app.cynelio.domain.DispatchRunnable2
import app.ui.listener.ItemActionListener
import xml.CommandResponse
import xml.ParsedMessage
import app.error.ErrorInfo
import app.error.ServerError
import app.identity.IdActionRunnable
import app.identity.IdentityTask
import app.identity.IdCallbackRunnable
import app.identity.IdActivityRunnable
import app.identity.IdListRunnable
import app.identity.IdResultRunnable
import app.messages2.AcquisitionRq
import app.messages2.GetAssignedDevicesByIdRs
import app.messages2.GetPatientByCodeRs
import app.messages2.GetLastCommunicationDataRs
import app.messages2.MonitorStopRs
import app.messages2.LinkResourceRs
import app.messages2.SavePatientPictureRs
import app.messages2.DeviceAssignedInfoUpdateRq
import app.messages2.MonitorStartRs
import app.messages2.DetachByIdRs
import app.messages2.DetachByLabelRs
import app.messages2.DeletePatientPictureRs
import app.messages2.AttachRs
import app.messages2.AttachByIdRs
import app.messages2.DeviceUnassignedInfoUpdateRq
import app.messages2.GetAssignedDevicesRs
import app.messages2.GetAssignedDevicesByDomainRs
import app.messages2.GetLocationsRs
import app.messages2.CallHandle
import app.messages2.GetDeviceRs
import app.messages2.GetDeviceSnapshotRs
import app.messages2.ResolveDeviceBarcodeRs
import app.messages2.ResolveResourceCodeRs
import app.messages2.SearchRs
import app.messages2.DeviceDetachedRq
import app.messages2.DeviceDriverEditedRq
import app.messages2.GetUnassignedDevicesRs
import app.messages2.DeviceAttachedRq
import app.messages2.DeviceUnassignedRq
import app.messages2.ValidateAssociation
import app.archive.Logger2
import tasks.CommandRunnable
import app.counters.CounterMap
import app.ui.dispatch.BedCounter
import app.ui.dispatch.PatientRecord
import app.ui.dispatch.DeviceInfo
import app.ui.dispatch.TaskDispatcher
import formats.DeviceFormat
import app.data2.ListHolder
import app.data2.ValueHolder
import core.BedInfo
import core.DomainItem
import core.DomainItemContainer
import app.access.PatientFilter
import scan.ScanMode
import app.settings2.PropertyEntry
import app.modules.ModuleManager
import app.ui.util2.FileUtils
import app.ui.util2.DateUtils2
import identity.CacheSettings
import identity.CaptureMethod
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.service.DGMService
import java.io.StringReader
import java.util.ArrayList
import java.util.HashMap
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Keeps its counters and sets in plain fields and hands each UI-side effect to a runnable posted
 * on the main looper. The counters and the label are updated directly in the calling method before
 * that post.
 */
open class IDModule : DGMBaseDomainModule(), ItemActionListener {

    /**
     * Created and loaded in setServiceHolder. Every later use dereferences it with !!, so
     * setServiceHolder must run before any lifecycle or message callback.
     */
    var settings: CacheSettings? = null

    @JvmField
    var activity: IDActivity? = null

    /**
     * Also created in setServiceHolder, with two app directories registered on it.
     * clearCacheIfNeeded reads it with !!.
     */
    var cachePolicy: CacheClearPolicy? = null

    /**
     * first must stay a HashMap from device type to DeviceFormat and second an ArrayList of
     * the same formats, because loadDeviceFormatString casts them back to exactly these types.
     */
    val formats: TaskDispatcher = TaskDispatcher(12, false).also {
        it.primary = null
        it.secondary = null
        it.primary = HashMap<String?, DeviceFormat>()
        it.secondary = ArrayList<DeviceFormat>()
    }

    /**
     * Set from records.size by updatePatientCount. It is reset to zero at login, at bootstrap and
     * whenever an unassigned-device list arrives.
     */
    var patientCount: Int = 0

    /**
     * Recounted from domainItems on each updateDeviceCount call rather than adjusted step by step.
     */
    var deviceCount: Int = 0

    /**
     * Count taken from the last GetAssignedDevicesByIdRs. updateSummary shows it while the Domain
     * module's pendingFlag is set. Login and bootstrap leave it unchanged.
     */
    var assignedCount: Int = 0

    /**
     * Keys are device ids and every value stored is true, so it works as a set. It is filled from
     * GetUnassignedDevicesRs, shrunk by DeviceAttachedRq and grown by DeviceDetachedRq, and its
     * size is what updatePatientCount shows.
     */
    val records: HashMap<String?, Boolean> = HashMap()

    /**
     * Active-bed records rebuilt from the Domain module by rebuildDomainItems; updateDeviceCount
     * counts over this list.
     */
    val domainItems: ArrayList<PatientRecord> = ArrayList()

    /**
     * Set only when an IdentityMode option arrives. onBootstrapCompleted writes FULL to settings
     * while it is still false.
     */
    var modeReceived: Boolean = false

    init {
        // The label stays blank until a login, logout or summary update sets it from a string
        // resource.
        label = ""
    }

    /**
     * Formats are reloaded, and the unassigned-device set and the patient and device counters are
     * zeroed, even when the module is disabled. Subscribing, the label reset, the widget refresh
     * and the item rebuild happen only when it is enabled. clearCacheIfNeeded runs last in every
     * case.
     */
    final override fun onLoginCompleted(error: ErrorInfo?) {
        super.onLoginCompleted(error)
        loadDeviceFormatString()
        records.clear()
        patientCount = 0
        deviceCount = 0
        if (isEnabled()) {
            val module: DomainModule? = serviceHolder!!.getModule("Domain") as DomainModule?
            if (module != null && !module.subscribe(this)) {
                // A failed subscription is only logged; the rest of the login still runs.
                Logger2.warn("IDModule", "subscribeToDomain: subscribe failed!")
            }
            label = (serviceHolder!!.holder as DGMService).getString(2131951906)
            serviceHolder!!.updateAllWidgets()
            // Rebuilt after the widget refresh, so the widgets show the base label until a later
            // summary update.
            rebuildDomainItems()
            // The unassigned devices just cleared are asked for again: answers before a login are dropped.
            if (settings!!.identityMode == ScanMode.FULL) {
                requestUnassignedDevices()
            }
        }
        clearCacheIfNeeded()
    }

    /**
     * On success the whole login path runs here, including the format reload and the cache check.
     * On error only a toast with a string resource is shown, and no state is reset.
     */
    final override fun onBootstrapFinished(error: ErrorInfo?) {
        if (error == null) {
            onLoginCompleted(error)
            return
        }
        val service: DGMService = serviceHolder!!.holder as DGMService
        service.showToast(service.getString(2131951905))
    }

    /**
     * The base handler runs first. For a successful bootstrap on an enabled module, it then
     * settles the identity mode, resets the unassigned-device set and rebuilds the items. In FULL
     * mode it asks for unassigned devices and returns; otherwise it counts devices at once.
     */
    final override fun onBootstrapCompleted(error: ErrorInfo?) {
        super.onBootstrapCompleted(error)
        if (error == null && isEnabled()) {
            if (!modeReceived) {
                // No identity mode was received from the server: default to FULL
                val cacheSettings: CacheSettings = settings!!
                // Set in memory before the editor reads it back, so the stored string is the
                // toString of FULL.
                cacheSettings.identityMode = ScanMode.FULL
                val editor: SharedPreferences.Editor = cacheSettings.prefs.edit()
                editor.putString("IdentityMode", cacheSettings.identityMode.toString())
                editor.apply()
            }
            records.clear()
            patientCount = 0
            // The domain's beds and patients have arrived by now; at login they had not.
            rebuildDomainItems()
            if (settings!!.identityMode == ScanMode.FULL) {
                requestUnassignedDevices()
                return
            }
            updateDeviceCount()
        }
    }

    /**
     * Resets the label to the base string resource and refreshes the widgets. Counters and sets
     * are left as they are until the next login.
     */
    final override fun onLogout(error: ErrorInfo?) {
        super.onLogout(error)
        Logger2.verbose("IDModule", String.format("onLogout: error=%s", error))
        label = (serviceHolder!!.holder as DGMService).getString(2131951906)
        serviceHolder!!.updateAllWidgets()
    }

    /**
     * Each known option is written to SharedPreferences with apply, and then a runnable is posted
     * to the main looper, so the UI reacts later on the main thread. apply updates the in-memory
     * preferences at once and writes to disk asynchronously. Unknown names are logged and ignored.
     */
    final override fun onDataUpdated(propertyEntry: PropertyEntry) {
        Logger2.verbose("IDModule", "onSystemOptionUpdate: objSysOpt=$propertyEntry")
        when (propertyEntry.name) {
            "ResourceNFCSchema" -> {
                val value: String = propertyEntry.value
                val editor3: SharedPreferences.Editor = settings!!.prefs.edit()
                editor3.putString("ResourceNFCSchema", value)
                editor3.apply()
                Handler(Looper.getMainLooper()).post(DispatchRunnable2(5, this, value))
            }
            "OnlyIdentityDevices" -> {
                val value: String = propertyEntry.value
                // The stored flag reads as false when it has never been written.
                val oldValue: Boolean = settings!!.prefs.getBoolean("OnlyIdentityDevices", false)
                Logger2.debug(
                    "IDModule", "CONFIG_ONLY_IDENTITY_DEVICES: oldValue=" + oldValue +
                            ", currentValue=" + (value == "1")
                )
                // Only the text "1" means true; any other value, such as "0" or "true", means
                // false. Example: stored false with value "1" flips the flag, saves true and
                // fetches the assigned devices of the selected bed again.
                if (oldValue != (value == "1")) {
                    Logger2.info("IDModule", "CONFIG_ONLY_IDENTITY_DEVICES is different")
                    val cacheSettings: CacheSettings = settings!!
                    val newValue: Boolean = (value == "1")
                    val editor7: SharedPreferences.Editor = cacheSettings.prefs.edit()
                    editor7.putBoolean("OnlyIdentityDevices", newValue)
                    editor7.apply()
                    if (getSelectedDomainItem() != null) {
                        // getBedId must be integer text, or parseInt throws NumberFormatException
                        // out of this callback.
                        requestAssignedDevicesById(
                            Integer.parseInt(
                                getSelectedDomainItem()!!.getBedId()
                            )
                        )
                    }
                    // Posted after apply, so a runnable that reads preferences sees the new flag.
                    Handler(Looper.getMainLooper()).post(DispatchRunnable(23, this))
                }
            }
            "PatientCodeType" -> {
                // Integer.valueOf throws NumberFormatException for non-numeric text. The value
                // stored is the code of the CaptureMethod that fromCode returns, not the raw text.
                val captureMethod: CaptureMethod = CaptureMethod.fromCode(Integer.valueOf(propertyEntry.value))
                val cacheSettings: CacheSettings = settings!!
                val code: Int = captureMethod.code
                val editor: SharedPreferences.Editor = cacheSettings.prefs.edit()
                editor.putInt("PatientCodeType", code)
                editor.apply()
                Handler(Looper.getMainLooper()).post(IdResultRunnable(this, captureMethod, 1))
            }
            "DeviceFormatString" -> {
                val value: String = propertyEntry.value
                val cacheSettings: CacheSettings = settings!!
                // Kept in memory as well as in preferences. This case does not call
                // loadDeviceFormatString itself.
                cacheSettings.identity = value
                val editor6: SharedPreferences.Editor = cacheSettings.prefs.edit()
                editor6.putString("DeviceFormatString", cacheSettings.identity)
                editor6.apply()
                Handler(Looper.getMainLooper()).post(IdActionRunnable(this, value, 1))
            }
            "IdentityMode" -> {
                modeReceived = true
                val value: String = propertyEntry.value
                val identityMode: ScanMode = settings!!.identityMode
                Logger2.debug(
                    "IDModule",
                    "CONFIG_IDENTITY_MODE: oldIdentityMode=" + identityMode.toString() + ", currentIdentityMode=" + value
                )
                // When the mode equals the current one nothing is saved or posted, though
                // modeReceived was already set above. On a change, updateSummary runs before the
                // post, so the label already follows the new mode.
                if (identityMode != ScanMode.fromString(value)) {
                    Logger2.info("IDModule", "CONFIG_IDENTITY_MODE: Identity Mode is different")
                    settings!!.identityMode = ScanMode.fromString(value)
                    val cacheSettings: CacheSettings = settings!!
                    val editor2: SharedPreferences.Editor = cacheSettings.prefs.edit()
                    editor2.putString("IdentityMode", cacheSettings.identityMode.toString())
                    editor2.apply()
                    this.updateSummary()
                    Handler(Looper.getMainLooper()).post(IdActionRunnable(this, value, 2))
                }
            }
            "DeviceNFCSchema" -> {
                val value: String = propertyEntry.value
                val editor4: SharedPreferences.Editor = settings!!.prefs.edit()
                editor4.putString("DeviceNFCSchema", value)
                editor4.apply()
                Handler(Looper.getMainLooper()).post(IdActionRunnable(this, value, 0))
            }
            "ResourceCodeType" -> {
                val captureMethod: CaptureMethod = CaptureMethod.fromCode(Integer.valueOf(propertyEntry.value))
                val cacheSettings: CacheSettings = settings!!
                val code: Int = captureMethod.code
                val editor5: SharedPreferences.Editor = cacheSettings.prefs.edit()
                editor5.putInt("ResourceCodeType", code)
                editor5.apply()
                Handler(Looper.getMainLooper()).post(DispatchRunnable2(6, this, captureMethod))
            }
            "DeviceCodeType" -> {
                val captureMethod: CaptureMethod = CaptureMethod.fromCode(Integer.valueOf(propertyEntry.value))
                val cacheSettings: CacheSettings = settings!!
                val code: Int = captureMethod.code
                val editor: SharedPreferences.Editor = cacheSettings.prefs.edit()
                editor.putInt("DeviceCodeType", code)
                editor.apply()
                Handler(Looper.getMainLooper()).post(IdResultRunnable(this, captureMethod, 0))
            }
            else -> Logger2.info("IDModule", "onSystemOptionUpdate: WARN: Not handled! objSysOpt=" + propertyEntry)
        }
    }

    /**
     * Picks the label in this order: not logged in gives status 0 and the base string; FULL mode
     * shows the unassigned-device count; a pending Domain module shows assignedCount; otherwise
     * the active-bed count. Nothing happens when the module is disabled.
     */
    fun updateSummary() {
        if (isEnabled()) {
            if (!isUserLoggedIn()) {
                setStatus(0)
                label = (serviceHolder!!.holder as DGMService).getString(2131951906)
                serviceHolder!!.updateAllWidgets()
                return
            }
            if (settings!!.identityMode == ScanMode.FULL) {
                updatePatientCount()
                return
            }
            if ((serviceHolder!!.getModule("Domain") as DomainModule).pendingFlag) {
                if (assignedCount > 0) {
                    // Example: assignedCount 3 fills the format's argument with 3. A count of zero
                    // or less uses a plain string instead.
                    label = String.format((serviceHolder!!.holder as DGMService).getString(2131952138), assignedCount)
                } else {
                    label = (serviceHolder!!.holder as DGMService).getString(2131952139)
                }
                serviceHolder!!.updateAllWidgets()
                return
            }
            updateDeviceCount()
        }
    }

    /**
     * Undoes the subscription made at login when the Domain module is still registered.
     */
    final override fun onDestroy() {
        super.onDestroy()
        val domainModule: DomainModule? = serviceHolder!!.getModule("Domain") as DomainModule?
        if (domainModule != null) {
            domainModule.unsubscribe(this)
        }
    }

    /**
     * Must run before the other callbacks: it sets serviceHolder and creates cachePolicy and
     * settings, which later code reads with !!. Settings are loaded from preferences right away,
     * so the stored identity mode and flags are in place before any login.
     */
    final override fun setServiceHolder(serviceHolder: ModuleManager) {
        this.serviceHolder = serviceHolder
        val context: Context = (serviceHolder.holder as DGMService).applicationContext
        val policy = CacheClearPolicy()
        cachePolicy = policy
        policy.addDirectory(FileUtils.getAppDirectory(context, context.getString(2131952124)))
        cachePolicy!!.addDirectory(FileUtils.getAppDirectory(context, context.getString(2131952125)))
        val cacheSettings = CacheSettings(context)
        settings = cacheSettings
        cacheSettings.loadSettings()
        title = context.getString(2131952074)
        context.getString(2131951685)
    }

    final override fun onBack() {
        if (isEnabled()) {
            rebuildDomainItems()
            this.updateSummary()
            super.onBack()
        }
    }

    /**
     * Identifies an item by its patient's code text. Items without a patient have no identifier.
     */
    final override fun getDomainItemIdentifier(domainItem: DomainItem): String? {
        Logger2.verbose("IDModule", String.format("getDomainItemIdentifier: domainItem=%s", domainItem))
        if (domainItem.hasPatient()) {
            return domainItem.patient.codeText
        }
        return null
    }

    /**
     * Nothing happens while the policy is busy clearing. When shouldClear returns true, the
     * current time in epoch seconds is stored as the last clear, both in settings and under
     * "last_cache_clear".
     */
    fun clearCacheIfNeeded() {
        val policy: CacheClearPolicy = cachePolicy!!
        // A clear already in progress skips the check entirely, so lastCacheClear is left
        // untouched.
        if (!policy.busy) {
            val cacheSettings: CacheSettings = settings!!
            if (policy.shouldClear(cacheSettings.lastCacheClear, cacheSettings.cacheCleanCheckSeconds, cacheSettings.cacheReferenceSeconds)) {
                // Updated in memory first; the editor then reads the same value, so memory and
                // preferences agree.
                settings!!.lastCacheClear = DateUtils2.nowEpochSeconds()
                val savedSettings: CacheSettings = settings!!
                val editor: SharedPreferences.Editor = savedSettings.prefs.edit()
                editor.putLong("last_cache_clear", savedSettings.lastCacheClear)
                editor.apply()
            }
        }
    }

    final override fun validate(s: String?): Boolean {
        return false
    }

    /**
     * The empty Body is sent through sendMessageAsync, and this method does not wait for a reply.
     */
    fun requestAssignedDevices() {
        (serviceHolder!!.holder as DGMService).sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>" + "" + "</Body></MobileMessage>", "IDENTITY", "IdentityManager", "GetAssignedDevices_RQ"
            )
        )
    }

    /**
     * Same empty-body envelope as requestAssignedDevices, with a different command name.
     */
    fun requestAssignedDevicesByDomain() {
        (serviceHolder!!.holder as DGMService).sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>" + "" + "</Body></MobileMessage>", "IDENTITY", "IdentityManager", "GetAssignedDevicesByDomain_RQ"
            )
        )
    }

    final override fun onItemAction(item: CounterMap?, i: Int) {}

    /**
     * The id is an Int, so the CDATA holds only digits and at most a minus sign: 42 becomes
     * <ID><![CDATA[42]]></ID>. Called on selection, on the OnlyIdentityDevices change and after
     * device events outside FULL mode.
     */
    fun requestAssignedDevicesById(id: Int) {
        val service: DGMService = serviceHolder!!.holder as DGMService
        val idText: String? = id.toString()
        service.sendMessageAsync(
            String.format(
                StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>")
                    .append("<ID><![CDATA[" + (idText ?: "") + "]]></ID>").append("</Body></MobileMessage>")
                    .toString(), "IDENTITY", "IdentityManager", "GetAssignedDevicesByID_RQ"
            )
        )
    }

    /**
     * Null when nothing is selected. showItem clears the selection and updateItem sets it.
     */
    fun getSelectedDomainItem(): DomainItem? {
        if (hasSelectedItem()) {
            return selectedItem.item
        }
        return null
    }

    /**
     * The inner format prints both Ints in decimal through %s: device 7 and patient 3 give
     * <ActualDeviceID>7</ActualDeviceID><PatientID>3</PatientID>. That text is joined into the
     * outer format string itself, and it adds no % sign to it.
     */
    fun requestDeviceSnapshot(deviceId: Int, patientId: Int) {
        (serviceHolder!!.holder as DGMService).sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>"
                        + String.format(
                    "<ReadDeviceSnapshot><ActualDeviceID>%s</ActualDeviceID><PatientID>%s</PatientID></ReadDeviceSnapshot>",
                    deviceId, patientId
                ) + "</Body></MobileMessage>",
                "IDENTITY", "IdentityManager", "GetDeviceSnapshot_RQ"
            )
        )
    }

    final override fun onReset() {}

    /**
     * Example of the escape below: "a]]>b" becomes "a]]]]><![CDATA[>b", which is two CDATA
     * sections that an XML parser joins back into "a]]>b".
     */
    fun requestLastCommunicationData(id: String) {
        val service: DGMService = serviceHolder!!.holder as DGMService
        // A "]]>" inside the value would end the CDATA section early
        val idElement = "<ID><![CDATA[" + id.replace("]]>", "]]]]><![CDATA[>") + "]]></ID>"
        // The element goes in as a %s argument, so a % sign in the id is sent as is and is not
        // read as a format directive.
        service.sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>"
                        + "%s</Body></MobileMessage>", "IDENTITY", "IdentityManager", "GetLastCommunicationData_RQ", idElement
            )
        )
    }

    /** Asks for the patient (with the bed) of a patient code; the answer is GetPatientByCode_RS. */
    fun requestPatientByCode(code: String) {
        (serviceHolder!!.holder as DGMService).sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><PatientCode><![CDATA[%s]]></PatientCode></Body></MobileMessage>",
                "IDENTITY", "IdentityManager", "GetPatientByCode_RQ", code.replace("]]>", "]]]]><![CDATA[>")
            )
        )
    }

    /**
     * Asks for a page of 20 devices that match the text, from the skip-th on; the answer is
     * Search_RS.
     */
    fun searchDevices(text: String, skip: Int) {
        // The escaped text and the Skip value are put together outside String.format and passed in
        // as one argument. Example: text "pump" with skip 40 gives
        // <Text><![CDATA[pump]]></Text><Skip>40</Skip><Take>20</Take>.
        val body = "<Search><Text><![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]></Text><Skip>" + skip +
            "</Skip><Take>20</Take></Search>"
        (serviceHolder!!.holder as DGMService).sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>%s</Body></MobileMessage>",
                "IDENTITY", "IdentityManager", "Search_RQ", body
            )
        )
    }

    /**
     * Sent at login and at bootstrap in FULL mode. receive replaces records with the device ids of
     * each GetUnassignedDevicesRs it gets.
     */
    fun requestUnassignedDevices() {
        (serviceHolder!!.holder as DGMService).sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>" + "" + "</Body></MobileMessage>", "IDENTITY", "IdentityManager", "GetUnassignedDevices_RQ"
            )
        )
    }

    /**
     * Replaces the whole list rather than merging: it is cleared first, then filled with one
     * PatientRecord per domain item whose bed is active. Because of the unchecked cast, the list
     * from buildDomainItems must hold DomainItem objects, or the loop throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun rebuildDomainItems() {
        val items: ArrayList<PatientRecord> = domainItems
        items.clear()
        for (domainItem: DomainItem in (serviceHolder!!.getModule("Domain") as DomainModule).buildDomainItems(true) as ArrayList<DomainItem>) {
            val record = PatientRecord(domainItem)
            if (record.item.bed.isActive) {
                items.add(record)
            }
        }
    }

    /**
     * Reads the DeviceFormatString option and parses its XML into formats. A FormatString element
     * with a DeviceType attribute becomes a DeviceFormat, and each StringDetail inside it, keyed
     * by its type attribute, becomes a ListHolder whose text is split on |. Returns true whenever
     * the option exists, even if parsing threw partway.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadDeviceFormatString(): Boolean {
        Logger2.verbose("IDModule", "loadDeviceFormatString")
        val module: SystemOptionsModule? = serviceHolder!!.getModule("SystemOptions") as SystemOptionsModule?
        var loaded = false
        if (module != null) {
            val option: PropertyEntry? = module.findSystemOption(identifier, "DeviceFormatString")
            if (option != null) {
                val str: String = option.value
                val dispatcher: TaskDispatcher = formats
                val hashMap: HashMap<String?, DeviceFormat> = dispatcher.primary as HashMap<String?, DeviceFormat>
                // Both collections are emptied only once the option is found. A missing option or
                // module leaves the old formats in place, while a found option replaces them all.
                hashMap.clear()
                val arrayList: ArrayList<DeviceFormat> = dispatcher.secondary as ArrayList<DeviceFormat>
                arrayList.clear()
                try {
                    val newInstance: XmlPullParserFactory = XmlPullParserFactory.newInstance()
                    newInstance.isNamespaceAware = true
                    val newPullParser: XmlPullParser = newInstance.newPullParser()
                    newPullParser.setInput(StringReader(str))
                    var eventType: Int = newPullParser.eventType
                    var deviceFormat: DeviceFormat? = null
                    var listHolder: ListHolder? = null
                    // XmlPullParser event codes: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG and 4
                    // TEXT. Any other code just moves on to next().
                    while (eventType != 1) {
                        val name: String? = newPullParser.name
                        if (eventType != 2) {
                            if (eventType != 3) {
                                if (eventType == 4) {
                                    val text: String = newPullParser.text
                                    // Text counts only inside an open StringDetail. Each text
                                    // event replaces the description and rebuilds values, so the
                                    // last one wins. Example: "A|B|" splits into A, B and an empty
                                    // string; dropLastWhile removes the empty tail, leaving two
                                    // ValueHolders.
                                    if (!text.isEmpty() && listHolder != null) {
                                        listHolder.description = text
                                        val values = listHolder.values
                                        values.clear()
                                        for (s in listHolder.description.split("|").dropLastWhile { it.isEmpty() }) {
                                            val valueHolder = ValueHolder()
                                            valueHolder.value = s
                                            values.add(valueHolder)
                                        }
                                    }
                                }
                            } else if (name.equals("FormatString", true) && deviceFormat != null) {
                                // A later FormatString with the same DeviceType replaces the map
                                // entry, while the list keeps both formats.
                                hashMap[deviceFormat.type] = deviceFormat
                                arrayList.add(deviceFormat)
                            } else if (name.equals("StringDetail", true) && deviceFormat != null) {
                                // The finished detail is stored under its type in the current
                                // format. listHolder is then cleared, so text is ignored until the
                                // next StringDetail starts.
                                deviceFormat.details.put(listHolder!!.name, listHolder)
                                listHolder = null
                            }
                        } else if (name.equals("FormatString", true)) {
                            val attributeValue: String? = newPullParser.getAttributeValue(null, "DeviceType")
                            // Each new format starts with an empty details map. deviceFormat is
                            // not cleared when a FormatString ends, so a StringDetail outside any
                            // FormatString attaches to the last format seen.
                            deviceFormat = DeviceFormat()
                            deviceFormat.details = null
                            deviceFormat.type = attributeValue
                            deviceFormat.details = HashMap<Any?, Any?>()
                        } else if (name.equals("StringDetail", true)) {
                            val attributeValue2: String? = newPullParser.getAttributeValue(null, "type")
                            listHolder = ListHolder()
                            listHolder.values = null
                            listHolder.items = ArrayList<Any?>()
                            listHolder.name = attributeValue2
                            listHolder.values = ArrayList<Any?>()
                            listHolder.description = ""
                        }
                        eventType = newPullParser.next()
                    }
                } catch (e: Exception) {
                    // The error is only printed. Formats completed before it stay in the
                    // collections, and loaded is still set to true below.
                    e.printStackTrace()
                }
                loaded = true
            } else {
                Logger2.warn("IDModule", "loadDeviceFormatString: WARN: Unable to load 'DeviceFormatString' !!")
            }
        } else {
            Logger2.warn("IDModule", "loadDeviceFormatString: WARN: Missing SystemOptions module!")
        }
        if (!loaded) {
            Logger2.warn("IDModule", "loadDeviceFormatString: WARN: failed!")
        }
        return loaded
    }

    /**
     * Counts domainItems into deviceCount and shows it. Without a service, or with the my-patient
     * option inactive, every item counts. With it active, items assigned to me always count, and
     * the others count only when the PatientFilter ordinal is 2 and the bed is unassigned, 3 and
     * the bed is disconnected, or 4 and either holds; any other ordinal skips them.
     */
    fun updateDeviceCount() {
        val service: DGMService? = serviceHolder!!.holder as DGMService?
        deviceCount = 0
        val iterator = domainItems.iterator()
        while (iterator.hasNext()) {
            val record: DomainItemContainer = iterator.next()
            if (service != null && service.getMyPatientOptionStatus().isActive()) {
                val entity: BedInfo = record.item.bed
                if (!entity.assignedToMe) {
                    // Items that do not match the active filter mode are not counted
                    val ordinal: Int = (service.getMyPatientsMode()!!.target as PatientFilter).ordinal
                    // Example: five items, two assigned to me, ordinal 2, and one of the other
                    // three unassigned gives deviceCount 3.
                    val skip: Boolean = when (ordinal) {
                        2 -> !entity.isUnassigned()
                        3 -> !entity.isDisconnected()
                        4 -> !entity.isUnassigned() && !entity.isDisconnected()
                        else -> true
                    }
                    if (skip) {
                        continue
                    }
                }
            }
            deviceCount++
        }
        label = String.format((serviceHolder!!.holder as DGMService).getString(2131951976), deviceCount)
        serviceHolder!!.updateAllWidgets()
    }

    /**
     * patientCount is the number of distinct device ids in records. With 4 ids the first string
     * resource is formatted with 4; with none, the second string is passed through String.format
     * with no arguments.
     */
    fun updatePatientCount() {
        patientCount = records.size
        if (patientCount > 0) {
            label = String.format((serviceHolder!!.holder as DGMService).getString(2131952135), patientCount)
        } else {
            label = String.format((serviceHolder!!.holder as DGMService).getString(2131952136))
        }
        serviceHolder!!.updateAllWidgets()
    }

    /**
     * Same order as onBack: items first, then the summary, then super, and only when the
     * module is enabled.
     */
    final override fun onRefreshed() {
        if (isEnabled()) {
            rebuildDomainItems()
            this.updateSummary()
            super.onRefreshed()
        }
    }

    /**
     * Empty-body envelope. receive posts any MonitorStopRs it gets to the main looper.
     */
    fun requestMonitorStop() {
        (serviceHolder!!.holder as DGMService).sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>" + "" + "</Body></MobileMessage>", "IDENTITY", "IdentityManager", "MonitorStop_RQ"
            )
        )
    }

    /**
     * Ids are written with %d and the code goes into CDATA after the escape. Example: patient 12,
     * device 5 and code "X1" give
     * <PatientID>12</PatientID><Code><![CDATA[X1]]></Code><DeviceID>5</DeviceID>. The inner
     * request is passed to the outer format as an argument.
     */
    fun validateAssociation(patientId: Int, deviceId: Int, code: String) {
        // A "]]>" inside the code would end the CDATA section early
        val safeCode = code.replace("]]>", "]]]]><![CDATA[>")
        (serviceHolder!!.holder as DGMService).sendMessageAsync(
            String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body>"
                        + "%s</Body></MobileMessage>", "IDENTITY", "IdentityManager", "ValidateAssociation", String.format(
                    "<ValidateAssociationRequest><PatientID>%d</PatientID><Code><![CDATA[%s]]></Code><DeviceID>%d</DeviceID></ValidateAssociationRequest>",
                    patientId, safeCode, deviceId
                )
            )
        )
    }

    /**
     * Despite the log text, this drops the current selection and redraws the label. With no
     * selection, later device events no longer fetch assigned devices again.
     */
    final override fun showItem(domainItem: DomainItem?) {
        Logger2.verbose(
            "IDModule",
            String.format("onDomainItemDeselected: domainItem=%s", domainItem)
        )
        selectedItem = null
        this.updateSummary()
    }

    /**
     * Stores the selection and asks for the bed's assigned devices; the label changes when receive
     * gets a GetAssignedDevicesByIdRs. getBedId must parse as an integer, or parseInt throws.
     */
    final override fun updateItem(domainItem: DomainItem) {
        Logger2.verbose(
            "IDModule",
            String.format("onDomainItemSelected: domainItem=%s", domainItem)
        )
        selectedItem = DomainItemContainer(domainItem)
        requestAssignedDevicesById(Integer.parseInt(domainItem.getBedId()))
    }

    @Suppress("UNCHECKED_CAST")
    final override fun receive(message: ParsedMessage): Boolean {
        Logger2.verbose("IDModule", String.format("onCommandReceived: %s", message))
        val userModule: UserModule? = serviceHolder!!.getModule("User") as UserModule?
        if (userModule == null || !userModule.isStartTimePending) {
            return true
        }
        // handled records whether any type matched. The checks are separate ifs, not else-ifs, so a
        // message matching several types is dispatched once per match. The result is false only
        // when none matched.
        var handled: Boolean
        if (message is GetAssignedDevicesRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdListRunnable(this, message.dispatcher, message, 0))
            handled = true
        } else {
            handled = false
        }
        if (message is GetAssignedDevicesByDomainRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdListRunnable(this, message.dispatcher, message, 1))
            handled = true
        }
        if (message is GetAssignedDevicesByIdRs) {
            val counter: BedCounter = message.assignment
            // assignedCount is set before updateSummary, so a pending Domain module shows the new
            // count at once.
            assignedCount = counter.getCount()
            this.updateSummary()
            Handler(
                Looper.getMainLooper()
            ).post(CommandRunnable(this, counter, 9, message))
            handled = true
        }
        val map: HashMap<String?, Boolean> = records
        if (message is GetUnassignedDevicesRs) {
            val items: ArrayList<*> = message.devices
            // The set is rebuilt from scratch, and duplicate ids collapse: devices a, b, a give
            // size 2. patientCount is zeroed and refilled only in FULL mode, so in other modes it
            // stays 0.
            map.clear()
            patientCount = 0
            for (device: DeviceInfo in items as ArrayList<DeviceInfo>) {
                if (!map.containsKey(device.getDvcId())) {
                    map[device.getDvcId()] = true
                }
            }
            if (settings!!.identityMode == ScanMode.FULL) {
                this.updatePatientCount()
            }
            Handler(
                Looper.getMainLooper()
            ).post(IdListRunnable(this, items, message, 2))
            handled = true
        }
        if (message is GetPatientByCodeRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 12))
            handled = true
        }
        if (message is CallHandle) {
            // Only a successful call sends a clinical log event with the patient's code; a failed
            // one is only posted.
            if (message.isSuccess()) {
                val patientRecord: PatientRecord = message.request
                val last = patientRecord.bed
                DGMClinicalLogHelper.sendClinicalEvent(
                    this,
                    DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_PATIENT_CREATE,
                    "patient code: " + patientRecord.patient.codeText
                )
            }
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 13))
            handled = true
        }
        if (message is SearchRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 14))
            handled = true
        }
        if (message is GetDeviceRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 15))
            handled = true
        }
        if (message is GetDeviceSnapshotRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 16))
            handled = true
        }
        if (message is GetLastCommunicationDataRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 0))
            handled = true
        }
        if (message is MonitorStopRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 1))
            handled = true
        }
        if (message is MonitorStartRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 2))
            handled = true
        }
        if (message is SavePatientPictureRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 3))
            handled = true
        }
        if (message is LinkResourceRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 4))
            handled = true
        }
        if (message is AttachRs) {
            // toResult gives null on success and a ServerError otherwise, so the runnable receives
            // null for a success.
            val result: ServerError? = toResult(message)
            Handler(
                Looper.getMainLooper()
            ).post(IdActivityRunnable(this, result, 0))
            handled = true
        }
        if (message is AttachByIdRs) {
            val result: ServerError? = toResult(message)
            Handler(
                Looper.getMainLooper()
            ).post(IdActivityRunnable(this, result, 1))
            handled = true
        }
        if (message is DeletePatientPictureRs) {
            val result: ServerError? = toResult(message)
            Handler(
                Looper.getMainLooper()
            ).post(DispatchRunnable2(7, this, result))
            handled = true
        }
        if (message is DetachByIdRs) {
            val result: ServerError? = toResult(message)
            Handler(
                Looper.getMainLooper()
            ).post(IdActivityRunnable(this, result, 2))
            handled = true
        }
        if (message is DetachByLabelRs) {
            val result: ServerError? = toResult(message)
            Handler(
                Looper.getMainLooper()
            ).post(IdActivityRunnable(this, result, 3))
            handled = true
        }
        if (message is DeviceAttachedRq) {
            // Outside FULL mode with a selected bed, the bed's assigned devices are fetched again.
            // Otherwise the attached device is removed from records, which is filled from the
            // unassigned-device list, and in FULL mode the count label follows.
            if (getSelectedDomainItem() != null && settings!!.identityMode != ScanMode.FULL) {
                requestAssignedDevicesById(
                    Integer.parseInt(
                        getSelectedDomainItem()!!.getBedId()
                    )
                )
            } else {
                val record: DeviceInfo = message.device
                if (map.containsKey(record.getDvcId())) {
                    map.remove(record.getDvcId())
                }
                if (settings!!.identityMode == ScanMode.FULL) {
                    this.updatePatientCount()
                }
            }
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 5))
            handled = true
        }
        if (message is DeviceUnassignedRq) {
            // Fetches again only for a selected bed outside FULL mode; records is not changed.
            if (getSelectedDomainItem() != null && settings!!.identityMode != ScanMode.FULL) {
                requestAssignedDevicesById(
                    Integer.parseInt(
                        getSelectedDomainItem()!!.getBedId()
                    )
                )
            }
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 6))
            handled = true
        }
        if (message is DeviceDetachedRq) {
            val record: DeviceInfo = message.device
            // The detached device goes back into records, and an id that is already there stays a
            // single entry.
            if (!map.containsKey(record.getDvcId())) {
                map[record.getDvcId()] = true
            }
            if (settings!!.identityMode == ScanMode.FULL) {
                this.updatePatientCount()
            }
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 7))
            handled = true
        }
        if (message is DeviceDriverEditedRq) {
            if (getSelectedDomainItem() != null && settings!!.identityMode != ScanMode.FULL) {
                requestAssignedDevicesById(
                    Integer.parseInt(
                        getSelectedDomainItem()!!.getBedId()
                    )
                )
            }
            Handler(
                Looper.getMainLooper()
            ).post(IdentityTask(this, message, 0))
            handled = true
        }
        if (message is AcquisitionRq) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 8))
            handled = true
        }
        if (message is GetLocationsRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 9))
            handled = true
        }
        if (message is DeviceUnassignedInfoUpdateRq) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 10))
            handled = true
        }
        if (message is DeviceAssignedInfoUpdateRq) {
            Handler(
                Looper.getMainLooper()
            ).post(IdCallbackRunnable(this, message, 11))
            handled = true
        }
        if (message is ResolveDeviceBarcodeRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdentityTask(this, message, 1))
            handled = true
        }
        if (message is ResolveResourceCodeRs) {
            Handler(
                Looper.getMainLooper()
            ).post(IdentityTask(this, message, 2))
            handled = true
        }
        // Returns at once instead of setting handled. Since this is the last check, the result is
        // the same true.
        if (message is ValidateAssociation) {
            Handler(
                Looper.getMainLooper()
            ).post(IdentityTask(this, message, 3))
            return true
        }
        return handled
    }

    companion object {
        @JvmStatic
        fun toResult(message: ParsedMessage): ServerError? {
            val response: CommandResponse = message as CommandResponse
            if (response.isSuccess()) {
                return null
            }
            return ServerError(response.errorMessage, response.errorCode)
        }
    }
}
