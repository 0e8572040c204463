package com.dorsaza.app.digistatmobile.service

import access.AccessCallback
import access.AccessListener
import alarms.AlarmCallback
import assignment.AssignmentCallback
import beds.BedCallback
import core.BedInfo
import app.backpress.BrandingEventListener
import clinical.ClinicalCallback
import app.dispatch2.CommandDispatcher
import connection.ConnectionListener
import socket.pool.ConnectionManager
import connection.ConnectionSession
import app.device.DeviceUtils
import devicestatus.DeviceStatusCallback
import devicestatus.DeviceStatusListener
import app.dgm.util.DgmDispatcher
import app.ui.dispatch.TaskDispatcher
import app.error.ErrorInfo
import app.error.ServerError
import evvetia.EvveTia
import led.AlertLedManager
import app.archive.Logger2
import mobile.MobileInfo
import mobile.MobileInfoListener
import app.modules.ModuleManager
import app.notification4.BaseNotificationHelper
import app.access.PatientFilter
import patients.PatientsCallback
import app.util2.PermissionUtils
import resource.ResourceManager
import app.prefs.AppPreferences
import rack.RackCallback
import app.analytics.recorder.EventRecorder
import sdk.SdkUtils
import app.service.helper.AuthorizationFailureListener
import app.service.helper.DGMServiceListener
import app.service.helper.DisconnectTask
import app.service.helper.DomainUpdateTask
import app.service.helper.NavigationEventTask
import app.service.helper.ServiceBinder
import session.UserSessionListener
import settings.SettingsCallback
import app.quareria.service.ServiceStatus
import signal.WifiSignalListener
import app.util2.CancellableTask
import tracker.StatusTracker
import app.tracking.EventType
import app.version.VersionTrackingModule
import app.widget.DGMWidgetManager
import android.app.AlarmManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

import com.ralvenex.myco.alertindicator.AlertIndicator
import com.ralvenex.myco.authentication.AuthenticationIntents
import com.zenvovo.imda.sdk.client.IMdaClient
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.DGMApp
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.auth.AuthModule
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMReconnectReceiver
import com.dorsaza.commonlib.analytics.model.Event
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.exception.CrashDatabase

import java.util.Locale

/**
 * Bound and started service holding the server connection. It receives the connection, domain and
 * device callbacks listed here and drives the notifications and the reconnect alarm.
 */
class DGMService : Service(), ConnectionListener, AssignmentListenerAlias, PatientsCallback,
    UserSessionListener, BedCallback, ClinicalCallback, SettingsCallback, AlarmCallback,
    RackCallback, WifiSignalListener, DeviceStatusCallback, DeviceStatusListener,
    MobileInfoListener, AccessCallback, AccessListener {

    var lastEventTime: Long = -1L
    var deviceId: String = ""
    var connectionSession: ConnectionSession? = null
    var retryCount = 0
    val serviceHelper = ServiceBinder(this)
    var boundActivity: ComponentActivity? = null
    var baseActivity: BaseActivity? = null
    var dialogManager: BrandingEventListener? = null
    var activity: ComponentActivity? = null
    var domainListener: BaseActivity? = null
    var authorizationListener: AuthorizationFailureListener? = null
    var activitySlot: ComponentActivity? = null
    var mobileInfoHolder: TaskDispatcher? = null
    var clockHelper: ServiceStatus? = null
    var authListener: ComponentActivity? = null
    var batteryReceiver: DGMBatteryReceiver? = null
    var authStateReceiver: AuthStateReceiver? = null
    var alarmNotifier: BaseNotificationHelper? = null
    var anonymousRequestStarted: Boolean = false
    var bootstrapStartedAt: Long = -1L
    var anonymousPermissionsTime: Long = -1L
    var connected: Boolean = false
    var isTerminating: Boolean = false
    var lastAlarmTimeMs = -1L
    var connectionManager: ConnectionManager? = null
    var moduleRegistry: ModuleManager? = null
    var connectionTask: VersionTrackingModule? = null
    var alarmFilterHolder: ResourceManager? = null
    var alarmHandler: CancellableTask? = null
    var statusTracker: StatusTracker? = null
    var serviceState: Int = 0
    val isForegroundService: Boolean
    var alarmHelper: DgmDispatcher? = null
    var mdaClientHolder: EvveTia? = null
    var cacheStore: TaskDispatcher? = null
    var cache: CommandDispatcher? = null
    var currentUserId: String? = null


    fun onShowRackVisibilityChange() {
        Logger2.verbose(LOG_TAG, "onShowRackVisibilityChange")
        // Posted to the main looper, so it runs after this call returns.
        Handler(Looper.getMainLooper()).post(NavigationEventTask(this, 1))
    }

    /**
     * The map must be a LinkedHashMap or the cast throws. The update is handed to the main
     * executor rather than run on the calling thread.
     */
    override fun onUpdateUserUniteAssignmentsReceived(updatedAssignments: Map<*, *>) {
        Logger2.verbose(LOG_TAG, "updateUserUniteAssignmentsReceived")
        val exec = ContextCompat.getMainExecutor(applicationContext)
        val task = DomainUpdateTask(
            this,
            updatedAssignments as LinkedHashMap<*, *>,
            1
        )
        exec.execute(task)
    }

    override fun onDisconnected(error: ErrorInfo?) {
        EventRecorder.recordEvent(
            Event(EventType.SERVICE)
                .addTag(Tag.EVENT, "DISCONNECTED")
        )
        anonymousRequestStarted = false
        // Per-session state is cleared here; the -1 timestamps mean "not started" until
        // onConnected sets them again.
        currentUserId = ""
        connectionManager?.destroySingleClient()
            ?: Logger2.debug(LOG_TAG, "onDisconnected: no connection manager found")

        bootstrapStartedAt = -1
        lastEventTime = -1
        anonymousPermissionsTime = -1
        moduleRegistry?.resetModules()
        DGMClinicalLogHelper.getInstance(this).tearDown()

        Logger2.warn(LOG_TAG, String.format("onDisconnected: RUNNING=%s, MuteModeOn=%s, error=%s", serviceRunning, connected, error))
        // retryCount is still the count from before this disconnect, so the first drop after
        // onConnected (retryCount 0) only gets the silent notification. From the second
        // consecutive drop on, an alerting notification is shown unless
        // "DisableDisconnectionNotification" is set. Example: connect → 0; drop → silent, 1; drop
        // → alert, 2.
        if (!connected && retryCount != 0 && !(AppPreferences.getInstance(this).preferences as SharedPreferences).getBoolean("DisableDisconnectionNotification", false)) {
            if (SdkUtils.isAtLeast(applicationContext, Build.VERSION_CODES.O)) {
                val desc = if (error != null) error.formatMessage() else ""
                alarmNotifier!!.updateDisplayMessage(desc)
            } else {
                alarmNotifier!!.updateServiceNotificationWithSoundAndVibration()
            }
        } else {
            alarmNotifier!!.updateServiceNotificationWithNoSound()
        }
        val notifier = alarmNotifier!!
        Logger2.verbose("a", "clearOptionalNotifications")
        notifier.clearMessageNotifications()
        notifier.clearCallNotifications()
        notifier.clearAlarmNotifications()
        notifier.clearReminderNotifications()
        notifier.clearUpdateNotifications()
        // Counts consecutive disconnects and must stay after the check above; onConnected sets it
        // back to 0.
        retryCount++
        Handler(Looper.getMainLooper()).post(DisconnectTask(this, error, 1))

        // A null error is treated as a deliberate disconnect and is never retried. A reconnect is
        // also skipped once serviceRunning is false, so a stopped service does not wake itself up.
        if (error == null || !serviceRunning) {
            Logger2.debug(LOG_TAG, "onDisconnected: DEBUG: reconnect not scheduled")
        } else {
            scheduleReconnectDefault()
        }
        // mark the widgets as offline
        DGMWidgetManager.getInstance(this).broadcastToAllWidgets(getString(R.string.offline))
    }

    fun reconnectImmediately() {
        Logger2.verbose(LOG_TAG, "reconnectImmediately")
        // The pending alarm is cancelled first so the scheduled reconnect does not fire as well as
        // this immediate one.
        cancelReconnect()
        sendBroadcast(
            Intent(
                this,
                DGMReconnectReceiver::class.java
            )
        )
    }

    override fun onResult(error: ServerError?) {
        Logger2.verbose(LOG_TAG, "onSetMyPatientsStatus: error=$error")
        // Does nothing once the module registry has been released or when the server reported an
        // error. Only domain modules are told to refresh.
        val modulesMgr = moduleRegistry ?: return
        if (error != null) return
        for (module in modulesMgr.modules) {
            if (module is DGMBaseDomainModule) {
                module.onRefreshed()
            }
        }
    }

    fun isAllowedByFilter(nData: BedInfo?): Boolean {
        val commModule = moduleRegistry!!.getModule("Communication") as CommunicationModule
        // Any explicit bed list in the Communication module overrides the my-patients mode: the
        // module's isBedAllowed decides alone. Only with all three lists empty is the filter below
        // used.
        if (commModule.allowedBeds.size > 0 || commModule.excludedBeds.size > 0 || commModule.allowedBedsNoCheck.size > 0) {
            return commModule.isBedAllowed(nData!!.id)
        }

        val filter = myPatientsMode
        val priority = myPatientOptionStatus
        var result = false

        // A null bed is rejected, but only on the filter path; the list path above dereferences it
        // first.
        if (nData == null) {
            Logger2.warn(
                LOG_TAG,
                "_isAllowedByFilter: WARN: Could not show notification, bedData is null!"
            )
            return false
        }

        // With the option inactive every bed passes. When it is active, ordinals map as: 1 mine, 2
        // mine or unassigned, 3 mine or unattended, 4 any of the three. Any other ordinal lets
        // everything through.
        if (priority.isActive()) {
            result = when ((filter.target as PatientFilter).ordinal) {
                1 -> {
                    nData.isMine
                }

                2 -> {
                    nData.isMine || nData.isUnAssigned()
                }

                3 -> {
                    nData.isMine || nData.isUnAttended()
                }

                4 -> {
                    // includi anche i non assegnati
                    nData.isMine || nData.isUnAttended() || nData.isUnAssigned()
                }

                else -> {
                    // non discrimino la notifica
                    true
                }
            }

            if (!result) {
                val debug = "BedData: {id: ${nData.id}, isMine: ${nData.isMine}, isInCharge: ${nData.isInCharge}, isInChargeDisconnected: ${nData.isInChargeDisconnected}, isUnAssigned: ${nData.isUnAssigned()}, isUnAttended: ${nData.isUnAttended()}, isAssignedToOthers: ${!nData.isMine && nData.isInCharge}}"
                Logger2.debug(LOG_TAG, "_isAllowedByFilter: ret=$result, DEBUG INFO: $debug")
            }
        } else {
            result = true
        }
        return result
    }

    fun checkNetworkSignals() {
        val wifiTracker = clockHelper!!
        Logger2.verbose("g", "checkSignal")
        val wifiManager = wifiTracker.getContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val level: Int
        if (wifiManager == null) {
            Logger2.warn("g", "checkSignal: WARN: missing reference to wifiManager!")
            level = 0
        } else {
            val connectionInfo = wifiManager.connectionInfo
            level = if (connectionInfo != null && connectionInfo.supplicantState != SupplicantState.UNINITIALIZED) {
                // With 100 levels the result is 0..99. A missing WifiManager or an uninitialized
                // supplicant counts as level 0.
                WifiManager.calculateSignalLevel(connectionInfo.rssi, 100)
            } else {
                0
            }
        }
        val signalLevel = wifiTracker.signalLevel
        // The listener is called only when the level actually changes.
        if (signalLevel.get() != level) {
            signalLevel.set(level)
            val listener = wifiTracker.listener
            if (listener != null) {
                listener.onWifiSignalChange(signalLevel.get())
            } else {
                Logger2.warn("g", "checkSignal::onWifiSignalChange: no listener attached on this event")
            }
        }
        // Hysteresis on a 0..99 scale: poor/strong fire only on a transition, never on every poll.
        // Example with threshold 30: level 30 fires poor once; the next strong fires only at 31 or
        // more. A threshold of 0 or less turns this off.
        if (wifiTracker.poorSignalThreshold > 0) {
            if (signalLevel.get() <= wifiTracker.poorSignalThreshold && !wifiTracker.isSignalPoor) {
                wifiTracker.isSignalPoor = true
                val listener = wifiTracker.listener
                if (listener != null) {
                    listener.onWifiSignalPoor()
                } else {
                    Logger2.warn("g", "checkSignal::onWifiSignalPoor: no listener attached on this event")
                }
            } else if (signalLevel.get() > wifiTracker.poorSignalThreshold && wifiTracker.isSignalPoor) {
                wifiTracker.isSignalPoor = false
                val listener = wifiTracker.listener
                if (listener != null) {
                    listener.onWifiSignalStrong()
                } else {
                    Logger2.warn("g", "checkSignal::onWifiSignalStrong: no listener attached on this event")
                }
            }
        }

        val holder = mobileInfoHolder!!
        val applicationContext = applicationContext
        Logger2.verbose("a", String.format("getMobileInfo: deviceHasMobile=%s, context=%s", holder.secondary as Boolean?, applicationContext))
        val mobileInfo = MobileInfo()
        // Whether the device has mobile radio is probed once and cached in holder.secondary;
        // getNetworkInfo(0) asks for ConnectivityManager.TYPE_MOBILE.
        if (holder.secondary as Boolean? == null) {
            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val hasMobile = connectivityManager != null && connectivityManager.getNetworkInfo(0) != null
            holder.secondary = hasMobile
            mobileInfo.hasMobile = hasMobile
        }
        mobileInfo.noService = false
        val hasMobile = mobileInfo.hasMobile
        val service = holder.primary as DGMService?
        if (!hasMobile) {
            mobileInfo.noService = true
            service!!.onMobileInfoChanged(mobileInfo)
            return
        }
        mobileInfo.operatorInfo = DeviceUtils.getOperatorInfo(applicationContext)
        val activeNetworkInfo = (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo
        // Type 1 is ConnectivityManager.TYPE_WIFI.
        mobileInfo.wifiConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.type == 1
        mobileInfo.mobileDataEnabled = TaskDispatcher.isMobileDataEnabled(applicationContext)
        if (mobileInfo.mobileDataEnabled) {
            val activeNetworkInfo1 = (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo
            if (activeNetworkInfo1 != null && activeNetworkInfo1.isConnected) {
                val type = activeNetworkInfo1.type
                val subtype = activeNetworkInfo1.subtype
                // the subtype check has no effect on the result
                if (type != 1 && type == 0 && subtype != 3 && subtype != 20 && subtype != 5 && subtype != 6) {
                    when (subtype) {
                        8, 9, 10 -> {
                        }

                        else -> {
                        }
                    }
                }
            }
        }
        val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (Build.VERSION.SDK_INT >= 29 && !PermissionUtils.hasPermission(applicationContext, "android.permission.ACCESS_FINE_LOCATION")) {
            service!!.onMobileInfoChanged(mobileInfo)
            return
        }
        if (!PermissionUtils.hasPermission(applicationContext, "android.permission.ACCESS_COARSE_LOCATION")) {
            service!!.onMobileInfoChanged(mobileInfo)
            return
        }
        // 5 is TelephonyManager.SIM_STATE_READY. Any other SIM state marks no service, but the
        // cell scan still runs.
        if (telephonyManager != null && telephonyManager.simState != 5) {
            mobileInfo.noService = true
        }
        // A null cell list ends the check without calling onMobileInfoChanged.
        val allCellInfo = telephonyManager!!.allCellInfo ?: return
        // The first registered GSM, WCDMA or LTE cell supplies the level; other cell types are
        // skipped. With no match the level reported is 0.
        for (info in allCellInfo) {
            if (info.isRegistered) {
                if (info is CellInfoGsm) {
                    mobileInfo.signalLevel = info.cellSignalStrength.level
                    service!!.onMobileInfoChanged(mobileInfo)
                    return
                }
                if (info is CellInfoWcdma) {
                    mobileInfo.signalLevel = info.cellSignalStrength.level
                    service!!.onMobileInfoChanged(mobileInfo)
                    return
                }
                if (info is CellInfoLte) {
                    mobileInfo.signalLevel = info.cellSignalStrength.level
                    service!!.onMobileInfoChanged(mobileInfo)
                    return
                }
            }
        }
        mobileInfo.signalLevel = 0
        service!!.onMobileInfoChanged(mobileInfo)
    }

    fun cancelReconnect() {
        Logger2.verbose(LOG_TAG, "cancelReconnect")
        val intent = createReconnectIntent()
        val alarmMgr = getSystemService(ALARM_SERVICE) as AlarmManager
        // Cancels both the PendingIntent itself and any alarm holding it, so neither a stored
        // alarm nor a kept reference can still fire it.
        intent.cancel()
        alarmMgr.cancel(intent)
    }

    /**
     * On SH1 devices the authentication state is queried only when it is unknown or false. The
     * cached value is cleared first so the receiver fills it in again. Elsewhere, the first
     * available source wins: Unite dispatcher, then Zenvovo, then OIDC in mode three.
     */
    fun requestAuthentication() {
        if (DeviceUtils.isSh1()) {
            if (hasUniteEnabled() && authStateReceiver != null) {
                val applicationContext = applicationContext
                val authenticated = AuthStateReceiver.authenticated
                if (authenticated == null || !authenticated.get()) {
                    AuthStateReceiver.authenticated = null
                    AuthenticationIntents.requestAuthenticationState(applicationContext)
                    return
                }
            }
        } else {
            var dispatcherHasUser = false
            val dispatcher = alarmHelper
            if (hasUniteEnabled() && dispatcher != null) {
                dispatcher.pushCurrentUser()
                dispatcherHasUser = true
            }

            if (!dispatcherHasUser) {
                var zenvovoHandled = false
                val notchInstance = mdaClientHolder
                if (hasZenvovoEnabled() && notchInstance != null) {
                    notchInstance.onZenvovoLoginStatusChanged()
                    zenvovoHandled = true
                }

                if (!zenvovoHandled && hasModeThree()) {
                    cacheStore?.let { store ->
                        var openId: String
                        // A failure reading the OIDC data is treated like an empty string, which
                        // makes no login attempt.
                        try {
                            val userModule = store.secondary as UserModule
                            openId = userModule.oidcJson
                        } catch (e: Exception) {
                            Logger2.warn("a", e.message)
                            openId = ""
                        }

                        val service = store.primary as DGMService?
                        if (service != null) {
                            Log.d(LOG_TAG, "Open ID Login call")
                            // Looks for the first non-whitespace code point, so a blank or
                            // whitespace-only value never logs in. The login is only sent while
                            // the user module has a pending start time and nobody is logged in.
                            var idx = 0
                            while (idx < openId.length) {
                                val cp = openId.codePointAt(idx)
                                if (!Character.isWhitespace(cp)) {
                                    val userModule = service.moduleRegistry!!.getModule("User") as UserModule?
                                    if (userModule != null && userModule.isStartTimePending() && !userModule.isLoggedIn()) {
                                        service.loginViaOidc(openId)
                                    }
                                    return
                                }
                                idx += Character.charCount(cp)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Logger2.verbose(LOG_TAG, "onBind: intent=$intent")
        return serviceHelper
    }


    override fun onConnected() {
        Logger2.info(LOG_TAG, "onConnected")
        val bound = boundActivity
        if (bound != null) {
            (bound as DGMServiceListener).onConnected()
        }
        EventRecorder.recordEvent(
            Event(EventType.SERVICE)
                .addTag(Tag.EVENT, "CONNECTED")
        )
        // Resetting here makes the next disconnect the silent first one.
        retryCount = 0
        // When available, the notification shows the user session text, or none if there is no
        // session. Otherwise both texts are cleared and a status notification is shown.
        if (isAvailable()) {
            val userModule = moduleRegistry!!.getModule("User") as UserModule?
            if (userModule != null) {
                val session = userModule.session
                val notifier = alarmNotifier!!
                if (session != null) {
                    notifier.secondaryMessage = session.secondaryText
                    notifier.primaryMessage = session.primaryText
                } else {
                    notifier.primaryMessage = null
                    notifier.secondaryMessage = null
                }
            }
            alarmNotifier!!.showDefaultServiceNotification()
        } else {
            val notifier = alarmNotifier!!
            notifier.primaryMessage = null
            notifier.secondaryMessage = null
            notifier.showServiceStatusNotification()
        }
        DGMClinicalLogHelper.getInstance(this)
        Logger2.verbose(LOG_TAG, "doAuthorizationRequest")
        // The authorization request is sent only when an Auth module is registered. Both
        // timestamps mark when it was sent.
        if ((moduleRegistry!!.getModule("Auth") as AuthModule?) != null) {
            val id = deviceId
            val type = DeviceUtils.getDeviceType()
            val storedLanguage = (AppPreferences.getInstance(this).preferences as SharedPreferences).getString("DeviceLanguage", "")
            // An empty stored language falls back to the language part of the default locale, e.g.
            // "it_IT" gives "it".
            val lang = if (storedLanguage!!.isEmpty()) Locale.getDefault().toString().split("_")[0] else storedLanguage
            bootstrapStartedAt = System.currentTimeMillis()
            anonymousPermissionsTime = System.currentTimeMillis()
            sendMessageAsync(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Auth</SourceModule><DestinationModule>AuthorizationManager</DestinationModule><Command>ClientAuthorization_RQ</Command><Body><ClientInfo><DeviceID><![CDATA[%s]]></DeviceID><DeviceType><![CDATA[%s]]></DeviceType><Locale><![CDATA[%s]]></Locale><AppVersion>%s</AppVersion></ClientInfo></Body></MobileMessage>", id, type, lang, 1101000000.toString()))
        }
        setDisconnectMuteMode(false)
    }

    override fun onDestroy() {
        Logger2.debug(LOG_TAG, "onDestroy")
        if (DeviceUtils.isMycoFamily()) {
            val alarmManager = AlertLedManager.getInstance(applicationContext)
            alarmManager.pendingAlerts.clear()
            alarmManager.activeAlerts.clear()
            alarmManager.alertCount = 0
            if (alarmManager.hasLed) {
                val led = alarmManager.indicatorHolder.indicator as AlertIndicator?
                led?.turnOffLed()
            }
        }
        // Shown before teardown because alarmNotifier is still needed here.
        // releaseNotificationManager below must come after it.
        alarmNotifier!!.createServiceStopWorkingNotification(getString(R.string.service_closed))

        if (serviceRunning) {
            terminateService(true)
        }
        Logger2.verbose(LOG_TAG, "stopWifiSignalTracking")
        clockHelper!!.let {
            it.listener = null
            it.setContext(null)
            clockHelper = null
        }
        Logger2.verbose(LOG_TAG, "stopBatteryLevelTracking")
        // Static battery state goes back to its starting values (lowest 0, last 100, first event),
        // so a later receiver starts fresh.
        batteryReceiver?.let {
            EventRecorder.stopTrackingFor("CHARGE_EVENT_ID", null)
            it.pendingService!!.unregisterReceiver(it)
            it.pendingService = null
            it.service = null
            DGMBatteryReceiver.lowestLevel = 0
            DGMBatteryReceiver.lastLevel = 100
            DGMBatteryReceiver.firstEvent = true
            DGMBatteryReceiver.charging = false
            DGMBatteryReceiver.wasCharging = false
            batteryReceiver = null
        } ?: Logger2.warn(LOG_TAG,
            "stopBatteryLevelTracking: WARN: missing batterymanager but wanted to stop it!"
        )
        alarmNotifier?.releaseNotificationManager()

        authStateReceiver?.let { receiver ->
            val ctx = applicationContext
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. In that case the cached authentication state is left as it was.
            try {
                ctx.unregisterReceiver(receiver)
                // reset dell'handler
                AuthStateReceiver.authenticated = null
            } catch (_: IllegalArgumentException) {
                // do nothing
            }
            authStateReceiver = null
        }

        alarmHelper?.let {
            it.primary = null
            it.secondary = null
            alarmHelper = null
        }
        if (serviceStarting) {
            serviceStarting = false
        }

        mdaClientHolder?.let { notch ->
            notch.source = null
            notch.cutOutRect = null
            notch.configLoaded = true
            (notch.delegate as IMdaClient?)?.let { client ->
                client.disconnect()
                notch.delegate = null
            }
            mdaClientHolder = null
        }
        if (authPending) {
            authPending = false
        }
        cacheStore?.let {
            it.primary = null
            cacheStore = null
        }
        if (availabilityPending) {
            availabilityPending = false
        }

        // onDestroy requires cache, moduleRegistry, clockHelper and alarmNotifier to be set; a
        // null one throws here.
        cache!!.receivers.clear()
        cache = null
        moduleRegistry!!.release()
        moduleRegistry = null

        val helper = CrashDatabase.getInstance(this)
        val instance = CrashDatabase.instance!!
        val helperDb = instance.database
        // The shared instance's helper is closed only while its database is open. The instance
        // from getInstance is then closed and detached unconditionally.
        if (helperDb != null && helperDb.isOpen) {
            instance.dbHelper!!.close()
        }
        helper.dbHelper!!.close()
        helper.database!!.close()
        helper.dbHelper = null
        helper.database = null
        CrashDatabase.instance!!.attachContext(null)
        CrashDatabase.instance = null
        DGMClinicalLogHelper.getInstance(this).tearDown()
        val app = application as DGMApp
        Logger2.debug("DGMApp", "setServiceInstance: objService=null")
        // Cleared last so the application refers to this service until teardown is finished.
        app.serviceInstance = null
    }

    override fun onRebind(intent: Intent?) {
        Logger2.verbose(LOG_TAG, "onRebind: intent=$intent")
        super.onRebind(intent)
    }

    companion object {

        private const val LOG_TAG = "DGMService"
        /**
         * Process-wide flags shared by every instance. onDestroy clears serviceStarting,
         * authPending and availabilityPending.
         */
        @JvmField var serviceRunning = false
        @JvmField var serviceStarting = false
        @JvmField var authPending = false
        @JvmField var availabilityPending = false

    }

}

private typealias AssignmentListenerAlias = AssignmentCallback
