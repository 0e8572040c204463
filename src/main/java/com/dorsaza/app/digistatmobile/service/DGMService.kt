package com.dorsaza.app.digistatmobile.service

import actions.ActionListener
import actions.BaseHolder
import alarm.AlarmHandler
import app.notification2.AlertNotifier
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import app.access.AccessState
import app.access.BarcodeCallbackHandler
import app.access.PatientFilter
import battery.BatteryListener
import battery.BatteryMonitor
import device.Bed
import cable.CableChecker
import app.callback.ResponseCallback
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMReconnectReceiver
import connection.ConnectionTask
import core.DomainCallbacks
import app.vitals.datasets.CallbackDispatcher
import device.DeviceStatusHandler
import app.dispatch2.CommandDispatcher
import app.dock.DockMonitor
import app.error.ErrorInfo
import app.error.ServerError
import events.SessionEventListener
import events.UserEventListener
import app.service.helper.AuthorizationFailureListener
import app.service.helper.DisconnectTask
import app.service.helper.DomainUpdateTask
import app.service.helper.LoginResultTask
import app.service.helper.ServiceBinder
import app.installer.InstallCallback
import app.callbacks2.LoadCallback
import app.archive.Logger2
import app.media.ProgressListener
import app.modules.ModuleManager
import notification.NotificationHelper
import app.settings2.ChangeListener
import app.restrictions.AppRestrictionsHandler
import app.quareria.service.CheckServiceScheduler
import app.quareria.service.ServiceStatus
import app.quareria.service.UploadCallback
import session.UserSessionListener
import socket.ConnectionListener
import socket.pool.ConnectionManager
import app.ui.dispatch.TaskDispatcher
import status.StatusHandler
import store.KeyValueStore
import app.version.VersionTrackingModule
import app.xml.PatientSearchMessage

/**
 * Background service that manages the server connection,
 * reconnection, notifications and the service lifecycle.
 */
open class DGMService : Service(), ConnectionListener, ChangeListener, Bed, UserSessionListener, DomainCallbacks, ResponseCallback, ProgressListener, LoadCallback, InstallCallback, UploadCallback, UserEventListener, SessionEventListener, BatteryListener, BaseHolder, ActionListener {

    companion object {
        private const val TAG = "DGMService"

        /**
         * Kept in the companion object, so these flags are shared by every instance and survive a
         * service restart within the process. terminateService uses isServiceRunning as its guard.
         */
        var isServiceRunning = false

        var isServiceStarting = false

        var authPending = false
        var availabilityPending = false

    }

    var lastLoginTime: Long = -1L

    /**
     * Volatile so a wake lock set or cleared on one thread is seen by the others.
     */
    @Volatile
    var wakeLock: PowerManager.WakeLock? = null

    var statusText: String = ""

    var mobileInfoHolder: TaskDispatcher? = null

    var reconnectAttempts: Int = 0

    val serviceHelper = ServiceBinder(this)

    var userActivity: ComponentActivity? = null
    var userListener: BaseActivity? = null
    var alertNotifier: AlertNotifier? = null
    var activity: ComponentActivity? = null
    var domainListener: BaseActivity? = null
    var authFailureListener: AuthorizationFailureListener? = null
    var mainActivity: BaseMainActivity? = null
    var storeActivity: ComponentActivity? = null
    var store: KeyValueStore? = null
    var statusActivity: ComponentActivity? = null
    var serviceStatus: ServiceStatus? = null
    var batteryActivity: ComponentActivity? = null
    var batteryReceiver: DGMBatteryReceiver? = null
    var authActivity: ComponentActivity? = null
    var authStateReceiver: AuthStateReceiver? = null
    var alarmSettings: NotificationHelper? = null
    var isTerminating = false
    var connectTime: Long = -1L
    var disconnectTime: Long = -1L
    var isReconnecting = false
    var isPaused = false
    var pauseStartTime: Long = -1L
    var pauseEndTime: Long = -1L
    val pendingRequests: KeyValueStore = KeyValueStore(3, false).apply {
        entries = HashMap<Any?, Any?>()
        label = ""
    }
    var connectionManager: ConnectionManager? = null
    var moduleRegistry: ModuleManager? = null
    var commandDispatcher: CommandDispatcher? = null
    var alarmHandler: AlarmHandler? = null
    var connectionTask: ConnectionTask? = null
    var cableChecker: CableChecker? = null
    var statusHandler: StatusHandler? = null
    var deviceStatus: DeviceStatusHandler? = null
    var batteryLevel: Int = -1
    val notificationsEnabled: Boolean = true
    var batteryMonitor: BatteryMonitor? = null
    var isBatteryLow = false
    var dockMonitor: DockMonitor? = null
    var restrictionsHandler: AppRestrictionsHandler? = null
    var pendingAlerts: KeyValueStore? = null
    var versionTracker: VersionTrackingModule? = null
    var currentUserId: String = ""

    /**
     * Stops the connection and service and releases every helper, but only while isServiceRunning
     * is set. Otherwise it only logs a warning with a stack trace. Either way, a pending reconnect
     * is kept when reconnect is true and cancelled when false.
     */
    fun terminateService(reconnect: Boolean) {
        val hasConnections = connectionManager != null && connectionManager!!.hasConnections()
        Logger2.debug(TAG, "terminateService. (hasClientThread=${hasConnections}, isRunning=$isServiceRunning, reconnect=$reconnect)")

        if (isServiceRunning) {

            // Disconnect happens before the components below are released and nulled, so it still
            // runs with the connection objects in place.
            disconnectFromDASServer()

            CheckServiceScheduler.getInstance(this).cancelTask()

            stopForeground(true)
            stopSelf()

            // moduleRegistry and alarmSettings are dereferenced with !!, so both must be set
            // whenever isServiceRunning is true, or this throws.
            moduleRegistry!!.resetModules()
            moduleRegistry!!.release()
            alarmSettings!!.clearDateTimeNotification()
            alarmSettings!!.clearServiceNotification()

            // Each helper is released and then nulled. Safe-call users such as onListLoaded then
            // see null instead of a released object.
            this.connectionManager?.release()
            this.connectionManager = null

            this.statusHandler?.release()
            this.statusHandler = null

            this.alarmHandler?.release()
            this.alarmHandler = null

            this.connectionTask?.release()
            this.connectionTask = null

            this.cableChecker?.release()
            this.cableChecker = null

            this.deviceStatus?.release()
            this.deviceStatus = null

            // The flag is cleared only after cleanup, so a second call during teardown still
            // passes the guard above.
            isServiceRunning = false

            setDisconnectMuteMode(false)

        } else {
            Logger2.warn(TAG, "terminateService: WARN: request terminate but service was not running!")
            Logger2.dumpStackTrace(TAG)
        }

        // Runs even when the service was not running, so a stale reconnect can still be cancelled.
        if (!reconnect) {
            cancelReconnect()
        }
    }

    fun createReconnectIntent(): PendingIntent {
        // Each call builds an equal intent with request code 0, so it resolves to the same
        // PendingIntent rather than a new one.
        val intent = Intent(this, DGMReconnectReceiver::class.java)
        // 0x10000000 = Intent.FLAG_RECEIVER_FOREGROUND, 0x2000000 = PendingIntent.FLAG_MUTABLE
        return if (android.os.Build.VERSION.SDK_INT < 31) {
            intent.flags = 0x10000000; PendingIntent.getBroadcast(this, 0, intent, 0)
        } else {
            intent.flags = 0x10000000; PendingIntent.getBroadcast(this, 0, intent, 0x2000000)
        }
    }

    /**
     * Requests one page of 20 results starting at skip. For example, skip = 40 asks for the third
     * page.
     */
    fun searchPatient(skip: Int, familyName: String?, code: String?) {
        Logger2.verbose("DGMService", "doSearchPatient")
        moduleRegistry!!.getModule("Domain") as DomainModule
        val request = PatientSearchMessage()
        request.familyName = familyName
        request.code = code
        request.skip = skip
        request.take = 20
        request.givenName = ""
        sendMessageAsync(request.toXml())
    }

    /**
     * Sends the opposite of the current domain availability: available = true sends IsAvailable
     * false. The local flag is not changed here.
     */
    fun switchAvailability() {
        Logger2.verbose("DGMService", "doSwitchAvailability")
        val domainModule = moduleRegistry!!.getModule("Domain") as DomainModule?
        if (domainModule != null) {
            val available = domainModule.available
            sendMessageAsync(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>SetAvailability_RQ</Command><Body><DeviceAvailability><IsAvailable>${if (!available) "true" else "false"}</IsAvailable>\n</DeviceAvailability></Body></MobileMessage>"
            )
        }
    }

    fun getSystemOptionsModule(): SystemOptionsModule? {
        return moduleRegistry!!.getModule("SystemOptions") as SystemOptionsModule?
    }

    fun canViewPatientVideo(): Boolean {
        val module = moduleRegistry!!.getModule("Permission") as PermissionModule?
        return module != null && module.getPermission("DIGISTATMOBILE", "PATIENT_VIDEO_VIEW") == null
    }

    /**
     * Returns null when the module or option is missing. An unparsable value still returns a
     * handler with target UNKNOWN, so callers can tell these cases apart.
     */
    fun getMyPatientsMode(): BarcodeCallbackHandler? {
        val module = this.moduleRegistry!!.getModule("SystemOptions") as SystemOptionsModule?
        if (module == null) {
            Logger2.warn(TAG, "getMyPatientsMode: WARN: Cannot find module SystemOptions! Check modules xml configuration file")
            return null
        }
        val so = module.findSystemOption("DIGISTATMOBILE", "MyPatientMode")
        val value: String?
        if (so != null) {
            value = so.value
        } else {
            Logger2.warn(TAG, "getMyPatientsMode: WARN: MyPatientMode system option not loaded!")
            return null
        }
        // -1 remains when parsing fails, including a null value, and it maps to UNKNOWN below.
        var n = -1
        try {
            n = Integer.parseInt(value)
        } catch (e: Exception) {
            Logger2.error("c", "convertToInt: ERROR! " + e.message)
            e.printStackTrace()
        }
        val am = BarcodeCallbackHandler(0)
        am.target = PatientFilter.UNKNOWN

        // Option values 0 to 3 map to the four filters. Any other number gives UNKNOWN.
        when(n) {
            0 -> am.target = PatientFilter.ONLY_MY_PATIENTS
            1-> am.target = PatientFilter.UNASSIGNED
            2-> am.target = PatientFilter.DISCONNECTED
            3-> am.target = PatientFilter.ALL
            else  -> am.target = PatientFilter.UNKNOWN
        }

        return am
    }

    /**
     * Both flags start false. allowed becomes true only when MyPatient is exactly "1". enabled
     * follows the Domain module's pendingFlag. A missing SystemOptions module still falls through
     * to the Domain check.
     */
    fun getMyPatientOptionStatus(): AccessState {
        val restrictabile = AccessState()
        restrictabile.allowed = false
        restrictabile.enabled = false
        val module = this.moduleRegistry!!.getModule("SystemOptions") as SystemOptionsModule?
        if (module == null) {
            Logger2.warn(
                TAG,
                "getMyPatientOptionStatus: WARN: Cannot find module " + "'SystemOptions'! Check modules xml configuration file"
            )
        } else {
            val so = module.findSystemOption("DIGISTATMOBILE", "MyPatient")
            if (so != null && so.value.equals("1", ignoreCase = true)) {
                restrictabile.allowed = true
            } else {
                Logger2.warn(
                    "DGMService",
                    "getMyPatientOptionStatus: WARN: 'MyPatient' system option not loaded!"
                )
                restrictabile.allowed = false
            }
        }
        val domainModule = this.moduleRegistry!!.getModule("Domain") as DomainModule?
        if (domainModule == null) {
            restrictabile.enabled = false
            Logger2.warn(
                "DGMService",
                "getMyPatientOptionStatus: WARN: Cannot find module 'Domain'! Check modules xml configuration file"
            )
            return restrictabile
        } else {
            restrictabile.enabled = domainModule.pendingFlag
            return restrictabile
        }
    }

    /**
     * True only when the Permission module exists and the permission lookup returns a value.
     */
    fun hasPatientVideoOverridePriority(): Boolean {
        val module = this.moduleRegistry!!.getModule("Permission") as PermissionModule?
        return module != null && module.getPermission("DIGISTATMOBILE", "PATIENT_VIDEO_OVERRIDE_PRIORITY") != null
    }

    /**
     * Forwards the list only to DGMBaseDomainModule instances. Calls after terminateService has
     * nulled the registry are ignored.
     */
    final override fun onListLoaded(list: ArrayList<Any?>?) {
        val md = this.moduleRegistry
        if (md != null) {
            for (m in md.modules) {
                if (m is DGMBaseDomainModule) {
                    m.onItemsLoaded(list)
                }
            }
        }
    }

    /**
     * Forces availability on after login, requests system options, updates the notification text
     * and then reports the result to modules and the UI.
     */
    final override fun onLoginCompleted(errorInfo: ErrorInfo?) {
        val listener = activity
        Logger2.verbose(
            "DGMService",
            String.format(
                "onLoginCompleted: error=%s, listener=%s",
                errorInfo,
                if (listener != null) listener.javaClass.simpleName else null
            )
        )
        val userModule = moduleRegistry!!.getModule("User") as UserModule?
        if (userModule != null) {
            Logger2.verbose("DGMService", "onLoginCompleted: user=${userModule.session}")
        }
        Logger2.verbose("DGMService", "doForceAvailability")
        val domainModule = moduleRegistry!!.getModule("Domain") as DomainModule?
        if (domainModule != null && !domainModule.available) {
            switchAvailability()
        }
        // Throws if the SystemOptions module is not configured.
        getSystemOptionsModule()!!.doAskSystemOptions()
        if (userModule != null) {
            val domainInfo = userModule.session
            if (domainInfo != null) {
                val notificationHelper = alarmSettings!!
                notificationHelper.primaryMessage = domainInfo.name
                notificationHelper.secondaryMessage = domainInfo.fullName
                notificationHelper.refreshNotification()
            } else {
                // Without a session the messages are cleared but the notification is not refreshed
                // here.
                val notificationHelper = alarmSettings!!
                notificationHelper.secondaryMessage = null
                notificationHelper.primaryMessage = null
            }
        }
        // errorInfo must be a ServerError or null; any other ErrorInfo type makes this cast throw.
        val serverError = errorInfo as ServerError?
        moduleRegistry!!.forEachModule(CallbackDispatcher(15, serverError))
        // Posted to the main looper so the result task runs on the UI thread after this callback
        // returns.
        Handler(Looper.getMainLooper()).post(LoginResultTask(this, serverError, 3))
    }

    final override fun onUserUpdatedCompleted(errorInfo: ErrorInfo?) {
        val listener = this.activity
        Logger2.verbose(
            "DGMService",
            String.format(
                "onUserUpdatedCompleted: error=%s, listener=%s",
                errorInfo,
                if (listener != null) listener.javaClass.simpleName else null
            )
        )
        // The disconnect task is posted to the main looper and runs on the UI thread.
        Handler(Looper.getMainLooper()).post(DisconnectTask(this, errorInfo, 0))
    }

    /**
     * Notifies the domain listener first, then re-requests the domain with the current
     * availability, unlike switchAvailability, which sends the inverse.
     */
    final override fun onRefresh() {
        Logger2.verbose("DGMService", "onDomainInvalidatedCompleted: error=null")
        val listener = domainListener
        if (listener != null) {
            (listener as DomainCallbacks).onRefresh()
        }
        val module = this.moduleRegistry!!.getModule("Domain") as DomainModule?
        if (module != null) {
            val available = module.available
            this.sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>GetDomain_RQ</Command><Body><DeviceAvailability><IsAvailable>${if (available) "true" else "false"}</IsAvailable></DeviceAvailability></Body></MobileMessage>")
            // The logged event reflects the availability value at the time of the request: ON when
            // available, OFF otherwise.
            DGMClinicalLogHelper.sendClinicalEvent(
                module,
                if (module.available) DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_ON else DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_OFF,
                ""
            )
        }
    }

    final override fun onUserUniteAssignmentsReceived(map: Map<*, *>?) {
        Logger2.verbose("DGMService", "onUserUniteAssignmentsReceived")
        // The map must be a LinkedHashMap or null for the cast to succeed. The update runs on the
        // main thread.
        ContextCompat.getMainExecutor(applicationContext!!)
            .execute(DomainUpdateTask(this, map as LinkedHashMap<*, *>?, 0))
    }
}
