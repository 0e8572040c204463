package com.dorsaza.app.digistatmobile.service

import android.app.Service
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.zenvovo.imda.sdk.MdaSdk
import com.zenvovo.imda.sdk.client.IMdaClient
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.manager.dock.DGMDockReceiver
import com.dorsaza.app.digistatmobile.modules.auth.AuthModule
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver
import com.dorsaza.commonlib.analytics.model.Event
import com.dorsaza.commonlib.analytics.schema.Tag
import activityhelper.ActivityHelper
import alarms.AlarmController
import app.analytics.events2.LevelStatusEvent
import binding.ContextBinding
import callback.ConnectionCallback
import app.settings2.ChangeListener
import common.CommonUtils
import socket.pool.ConnectionDesc
import connection.ConnectionListener
import socket.pool.ConnectionManager
import core.BedInfo
import core.DomainCallbacks
import core.PatientData
import app.vitals.datasets.DelegatingCallback
import app.device.DeviceUtils
import app.ui.dispatch.TaskDispatcher
import app.dock.DockMonitor
import app.error.ServerError
import app.tracking.EventType
import handlers.EventHandler
import zenvovo.ZenvovoConnector
import app.installer.InstallCallback
import app.archive.Logger2
import app.user.LoginMessage
import app.message.XmlMessage
import messaging.MessageListener
import app.modules2.ModuleBase
import app.modules.ModuleManager
import app.callbacks2.LoadCallback
import modulestate.ModuleStateTracker
import monitoring.BatteryListener
import monitoring.WifiSignalListener
import network.NetworkMonitor
import notification.NotificationHelper
import app.prefs.AppPreferences
import requests.RequestMessage
import app.callback.ResponseCallback
import app.quareria.service.CheckServiceScheduler
import scheduler.ScheduledCheck
import scheduler.SchedulerListener
import session.SessionStateListener
import session.UserSessionListener
import sessionmanager.SessionManager
import settings.QuareriaSettings
import status.StatusTracker
import app.settings2.PropertyEntry
import systemoptions.SystemOptionsListener
import app.service.helper.BooleanStatusTask
import app.service.helper.LoginResultTask
import app.service.helper.ServiceBinder
import tasks.ServiceTimer
import app.service.helper.SignalChangeTask
import app.service.helper.StatusEventTask
import app.analytics.recorder.EventRecorder
import app.quareria.service.UploadCallback
import userinfo.UserListener
import java.util.ArrayList
import java.util.Locale

/**
 * Single listener hub for connection, module, battery, wifi and session callbacks. Most UI work is
 * posted to the main looper.
 */
class DGMService : Service(),
    ConnectionListener, SystemOptionsListener, MessageListener, UserListener,
    DomainCallbacks, InstallCallback, UploadCallback, ChangeListener, ResponseCallback,
    SchedulerListener, BatteryListener, WifiSignalListener, LoadCallback,
    UserSessionListener, SessionStateListener {

    var lastEventTime: Long = -1L
    var deviceId: String = ""
    var connectionDesc: ConnectionDesc? = null
    var retryCount: Int = 0
    val binder = ServiceBinder(this)
    var baseActivity: BaseActivity? = null
    var activityHelper: ActivityHelper? = null
    var activity: ComponentActivity? = null
    var domainListener: BaseActivity? = null
    var serviceTimer: ServiceTimer? = null
    var activitySlot: ComponentActivity? = null
    var taskDispatcher: TaskDispatcher? = null
    var secondActivitySlot: ComponentActivity? = null
    var scheduledCheck: ScheduledCheck? = null
    var thirdActivitySlot: ComponentActivity? = null
    var batteryReceiver: DGMBatteryReceiver? = null
    var authStateReceiver: AuthStateReceiver? = null
    var notificationHelper: NotificationHelper? = null
    var bootstrapCompleted = false
    /**
     * -1 marks that no bootstrap is in progress. It is reset to -1 after a successful bootstrap.
     */
    var bootstrapStartedAt: Long = -1L
    var anonymousPermissionsTime: Long = -1L
    var connected = false
    var isBackgroundMode = false
    var lastLoginTime: Long = -1L
    var lastAlarmTimeMs: Long = -1L
    val dataStore: TaskDispatcher
    var connectionManager: ConnectionManager? = null
    lateinit var moduleRegistry: ModuleManager
    var statusTracker: StatusTracker? = null
    var sessionManager: SessionManager? = null
    var eventHandler: EventHandler? = null
    lateinit var dockMonitor: DockMonitor
    lateinit var alarmController: AlarmController
    var networkMonitor: NetworkMonitor? = null
    var wifiPowerLevel: Int = 0
    val anonymizeStatus: Boolean
    var moduleStateTracker: ModuleStateTracker? = null
    var contextBinding: ContextBinding? = null
    var zenvovoConnector: ZenvovoConnector? = null
    var userLoginDispatcher: TaskDispatcher? = null

    override fun onDomainPatientsCompleted(error: ServerError?) {
        val isBootstrapCompleted: Boolean = this.bootstrapCompleted
        val hasUniteEnabled: Boolean = this.hasUniteEnabled()
        val hasZenvovoEnabled: Boolean = this.hasZenvovoEnabled()

        Logger2.info(
            "DGMService",
            "onDomainPatientsCompleted: error=" + error + ", isBootstrapCompleted=" + isBootstrapCompleted + ", hasUniteEnabled=" + hasUniteEnabled + ", hasZenvovoEnabled=" + hasZenvovoEnabled
        )
        (this.domainListener as DomainCallbacks?)?.onDomainPatientsCompleted(error)
        // Bootstrap completion runs only until a completion arrives with no error, because
        // bootstrapCompleted is set only on that path. After a failed bootstrap, the next
        // completion runs this whole block again instead of being treated as a refresh.
        if (this.bootstrapCompleted) {
            onDomainPatientsRefreshed(error)
        } else {
            Logger2.info("DGMService", "onBootstrapCompleted: error=" + error)

            EventRecorder.record(
                Event(EventType.SERVICE)
                    .addTag(Tag.EVENT, "BOOTSTRAP")
                    .addMeasure(
                        "DURATION",
                        (System.currentTimeMillis() - this.bootstrapStartedAt).toLong()
                    )
            )

            val moduleManager: ModuleManager = this.moduleRegistry

            // Internal modules are notified first and under their list's lock. The regular modules
            // are notified afterwards.
            synchronized(moduleManager.internalModules) {
                for (next: ModuleBase? in moduleManager.internalModules as ArrayList<ModuleBase?>) {
                    next!!.onBootstrapCompleted(error)
                }
            }

            for (next: ModuleBase? in moduleManager.modules as ArrayList<ModuleBase?>) {
                next!!.onBootstrapCompleted(error)
            }

            // Collect the product flags of the modules with pending commands
            var productFlags = 0
            for (moduleBase2: ModuleBase? in moduleManager.modules as ArrayList<ModuleBase?>) {
                if (moduleBase2!!.isCommandPending()) {
                    val order = moduleBase2.order
                    if ((order and 1) != 0) {
                        productFlags = productFlags or 1
                    }
                    if ((order and 2) != 0) {
                        productFlags = productFlags or 2
                    }
                }
            }

            val attachedServiceTest = moduleManager.service as DGMService?

            if (attachedServiceTest != null) {
                // The flags go into the settings object first, then are persisted under
                // "QuareriaProduct". apply() writes asynchronously.
                QuareriaSettings.getInstance(attachedServiceTest.applicationContext).quareriaProduct = productFlags

                val prefs = QuareriaSettings.getInstance((moduleManager.service as DGMService).applicationContext)
                val editor: SharedPreferences.Editor = prefs.prefs.edit()
                editor.putInt("QuareriaProduct", prefs.quareriaProduct)
                editor.apply()
            }

            // These state resets and start-up steps happen only on a successful bootstrap.
            if (error == null) {
                this.bootstrapCompleted = true
                this.bootstrapStartedAt = -1L
                this.anonymousPermissionsTime = -1L
                disconnectedFlagReset()
                startAfterBootstrap()

                // Cancelling before scheduling leaves a single pending check even when bootstrap
                // completes again.
                CheckServiceScheduler.getInstance(this).cancelTask();
                CheckServiceScheduler.getInstance(this).scheduleTask();

                // Force My Patients mode when it is not yet enabled and allowed
                val mypatients = this.getMyPatientsMode()
                Logger2.info("DGMService", "_force_my_patients_mode: ret=" + mypatients)

                run forceMyPatientsMode@{
                    // Forcing happens when either flag is false, and both are then set to true.
                    if (!mypatients.enabled || !mypatients.allowed) {
                        Logger2.notice("DGMService", "_force_my_patients_mode: forcing mypatients mode");

                        // Set mypatients mode system option
                        mypatients.enabled = true
                        mypatients.allowed = true

                        val configModule =
                            this.moduleRegistry.getModule("SystemOptions") as SystemOptionsModule?

                        if (configModule == null) {
                            Logger2.warn(
                                "DGMService",
                                "setMyPatientsModeSystemOption: WARN: Cannot find module 'SystemOptions'! Check modules xml configuration file"
                            );
                        } else {
                            val property = configModule.findSystemOption(
                                "DIGISTATMOBILE",
                                "MyPatient"
                            )
                            if (property != null) {
                                // The option is overwritten with "1" only when it already holds a
                                // non-empty value. An empty value sends no command and falls
                                // through to the setToSetMyBedsMode fallback below.
                                if (!CommonUtils.isNullOrEmpty(property.value)) {
                                    property.value = "1"

                                    // Next, sends my patients command to backend
                                    Logger2.info("DGMService", "doSetMyPatientsMode");
                                    // The Domain module is required here; a missing module makes
                                    // this non-null cast throw.
                                    val domainModule = this.moduleRegistry.getModule("Domain") as DomainModule;
                                    val deviceId = this.deviceId

                                    domainModule.setToSetMyBedsMode = true;
                                    // The device id is placed inside a CDATA section of the
                                    // request body.
                                    XmlMessage.send(
                                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>SetMyBedsStatus_RQ</Command><Body><SetMyBedsStatus><DeviceID><![CDATA[",
                                        deviceId,
                                        "]]></DeviceID>\n<IsMyBedsEnabled>true</IsMyBedsEnabled>\n</SetMyBedsStatus></Body></MobileMessage>",
                                        this
                                    )
                                    // Leaves the block so the fallback flag assignment below is
                                    // skipped once the command has been sent.
                                    return@forceMyPatientsMode
                                }
                            } else {
                                Logger2.warn(
                                    "DGMService",
                                    "setMyPatientsModeSystemOption: WARN: 'MyPatient' system option not loaded!"
                                );
                                // When the option was never loaded, it is added locally with value
                                // "1". No SetMyBedsStatus request is sent on this path.
                                val sysOpt = PropertyEntry(
                                    "0",
                                    "DIGISTATMOBILE",
                                    "MyPatient",
                                    "1",
                                    ""
                                )

                                configModule.updateSystemOption(sysOpt)
                            }
                        }

                        val domainModule = this.moduleRegistry.getModule("Domain") as DomainModule?;
                        domainModule?.setToSetMyBedsMode = true;
                    }
                }

                val statusTask = StatusEventTask(this, 1)
                Handler(Looper.getMainLooper()).post(statusTask)
                // Modules are reset when NFC is off.
                if (!CommonUtils.isNfcEnabled(this)) {
                    this.moduleRegistry.resetModules()
                }

                val monitor = this.dockMonitor
                // The dock receiver is registered at most once, because dockReceiver is checked
                // for null first.
                if (monitor.enabled) {
                    val docked = monitor.refreshDockedStatus()
                    if (docked != monitor.docked) {
                        monitor.setDockingMode(docked)
                    }

                    if (monitor.service as DGMService? != null && monitor.dockReceiver == null) {
                        val dgmDockReceiver = DGMDockReceiver(monitor)
                        monitor.dockReceiver = dgmDockReceiver
                        (monitor.service as DGMService).registerReceiver(
                            dgmDockReceiver,
                            IntentFilter("android.intent.action.DOCK_EVENT")
                        )
                    }
                }
                val commModule = this.moduleRegistry.getModule("Communication") as CommunicationModule?
                commModule?.onServiceReady(this)
                // ClientBootstrapCompleted_RQ is sent only when an Auth module is configured.
                if (this.moduleRegistry.getModule("Auth") as AuthModule? != null) {
                    Logger2.info("DGMService", "Send command notifyBootstrapCompleted")
                    this.sendCommand(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                                "<MobileMessage>" +
                                "<SourceModule>Auth</SourceModule>" +
                                "<DestinationModule>AuthorizationManager</DestinationModule>" +
                                "<Command>ClientBootstrapCompleted_RQ</Command>" +
                                "<Body></Body>" +
                                "</MobileMessage>"
                    )
                }
            }

            // This runs after every bootstrap completion, failed or not. It is reached only when
            // the Domain module exists and reports unavailable, so the request sends its current
            // value, "false".
            if (!this.isDomainAvailable()) {
                Logger2.info("DGMService", "doForceAvailability")
                val domainModule = this.moduleRegistry.getModule("Domain") as DomainModule?

                if (domainModule != null) {
                    val available = domainModule.isAvailable
                    this.sendCommand(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>SetAvailability_RQ</Command><Body><DeviceAvailability><IsAvailable>" + (if (available) "true" else "false") + "</IsAvailable>\n</DeviceAvailability></Body></MobileMessage>"
                    )
                }
            }

            val controller = this.alarmController

            // The standalone setting drives DUH mode in both the alarm controller and the
            // notifications.
            val standalone = QuareriaSettings.getInstance(this.getApplicationContext()).standalone
            Logger2.info("b", "setDUHMode: $standalone")

            controller.duhMode = standalone
            this.notificationHelper!!.duhMode = QuareriaSettings.getInstance(this.getApplicationContext()).standalone

            // SH4 devices get unite auth state through a broadcast receiver. Other devices use a
            // ContextBinding.
            if (DeviceUtils.isSh4ProductDevice()) {
                if (this.hasUniteEnabled()) {
                    val receiver = AuthStateReceiver(this)
                    this.authStateReceiver = receiver
                    // Requiring this permission means only senders holding it can deliver the auth
                    // state broadcast.
                    this.applicationContext.registerReceiver(
                        receiver,
                        IntentFilter("com.ralvenex.myco.authentication.action.AUTH_STATE_CHANGED"),
                        "com.ralvenex.myco.authentication.permission.MODIFY_AUTH_STATE",
                        null
                    )

                    Logger2.debug("DGMService", "initUniteAuthenticationReceiver: unite login enabled")
                } else {
                    val receiver = this.authStateReceiver
                    if (receiver != null) {
                        // Unregistering a receiver that is not registered throws
                        // IllegalArgumentException. It is ignored so the reference is still
                        // cleared.
                        try {
                            this.unregisterReceiver(receiver)
                            AuthStateReceiver.listener = null
                        } catch (ignore: IllegalArgumentException) {
                        }

                        this.authStateReceiver = null
                    }

                    Logger2.debug("DGMService", "initUniteAuthenticationReceiver: unite login NOT enabled")
                }
            } else {
                // Off SH4 devices, at most one of unite, Zenvovo and mode 3 is set up, in that
                // order of precedence. Only the first matching mode updates its companion flag,
                // and the later flags keep their previous values.
                if (this.hasUniteEnabled()) {
                    isServiceRunning = true
                    val applicationContext = this.applicationContext
                    val binding = ContextBinding(25, false)
                    binding.context = applicationContext
                    binding.listener = this
                    this.contextBinding = binding
                } else {
                    isServiceRunning = false
                    val binding = this.contextBinding
                    if (binding != null) {
                        binding.context = null
                        binding.listener = null
                        this.contextBinding = null
                    }
                }

                if (isServiceRunning) {
                } else {
                    if (this.hasZenvovoEnabled()) {
                        authPending = true
                        val applicationContext = this.applicationContext
                        val connector = ZenvovoConnector()
                        connector.context = applicationContext
                        connector.listener = this
                        connector.connected = false
                        // An existing MDA client on the connector is reused. One is created only
                        // when none is set.
                        if (connector.mdaClient as IMdaClient? == null) {
                            connector.mdaClient = MdaSdk.createClient(applicationContext)
                        }
                        (connector.mdaClient as IMdaClient).connect(ConnectionCallback(23, connector))
                        this.zenvovoConnector = connector
                    } else {
                        authPending = false
                        val binding = this.contextBinding
                        if (binding != null) {
                            binding.context = null
                            binding.listener = null
                            this.contextBinding = null
                        }
                    }

                    if (isServiceRunning || authPending) {
                    } else {
                        if (this.hasModeThree()) {
                            availabilityPending = true
                            this.applicationContext
                            val userModule = this.moduleRegistry.getModule("User") as UserModule?
                            val dispatcher = TaskDispatcher(23, false)
                            dispatcher.primary = this
                            dispatcher.secondary = userModule
                            this.userLoginDispatcher = dispatcher
                        } else {
                            availabilityPending = false
                            val dispatcher = this.userLoginDispatcher
                            if (dispatcher != null) {
                                dispatcher.primary = null
                                this.userLoginDispatcher = null
                            }
                        }
                    }
                }
            }

            if (this.isBackgroundModeAllowed()) {
                val userModule = this.moduleRegistry.getModule("User") as UserModule?

                if (userModule != null) {
                    // reconnectTimeout is in seconds. With 300 the limit is 300000 ms, and a user
                    // last active 120 s ago (diff 120000) reconnects. With no user, diff stays -1
                    // in the log and no reconnect happens.
                    val timeoutMs = userModule.reconnectTimeout * 1000L
                    var shouldReconnect = false
                    var diff: Long = -1L
                    if (!userModule.hasUser()) {
                    } else {
                        diff = System.currentTimeMillis() - userModule.currentUser.lastActivityTime
                        shouldReconnect = diff <= timeoutMs
                    }

                    Logger2.info(
                        "UserModule", String.format(
                            Locale.getDefault(),
                            "shouldReconnect: hasUser=%s, ret=%s, timeout=%d, diff=%d",
                            userModule.hasUser(),
                            shouldReconnect,
                            timeoutMs,
                            diff
                        )
                    )

                    if (shouldReconnect) {
                        Logger2.info("DGMService", "onDomainPatientsCompleted: should reconnect..")
                        if (userModule.userName != null && !userModule.userName.isEmpty()) {
                            XmlMessage.log("startAutomaticLogin: user=", userModule.userName, "UserModule")
                        } else if (userModule.badgeId == null || userModule.badgeId.isEmpty()) {
                            Logger2.info("UserModule", "startAutomaticLogin: no user identifie!")
                        } else {
                            XmlMessage.log("startAutomaticLogin: badgeid=", userModule.badgeId, "UserModule")
                        }
                        // The automatic-login flag is set even when no login message can be built.
                        userModule.isAutomaticLogin = true
                        // A login needs an identity (user name or badge id) and a secret (password
                        // or pin), otherwise message is null and nothing is sent. A password
                        // always wins and is paired with the user name. Without one, a badge id
                        // goes with the pin (flag true), otherwise the user name goes with the pin
                        // (flag false).
                        val message = if (userModule.userName != null && userModule.userName.isNotEmpty() || userModule.badgeId != null && userModule.badgeId.isNotEmpty()) (if (userModule.password != null && userModule.password.isNotEmpty() || userModule.pin != null && userModule.pin.isNotEmpty()) (if (userModule.password != null && userModule.password.isNotEmpty()) LoginMessage(
                            userModule.userName,
                            userModule.password
                        ) else (if (userModule.badgeId != null && userModule.badgeId.isNotEmpty()) LoginMessage(
                            userModule.badgeId,
                            userModule.pin,
                            true
                        ) else LoginMessage(
                            userModule.userName,
                            userModule.pin,
                            false
                        ))) else null) else null
                        if (message != null) {
                            this.sendMessage(message.toXml())
                        }
                    }
                }
            }
        }

        // This applies on every successful completion, bootstrap or refresh. It applies when
        // either the string preference is "1" or the settings value is 1.
        if (error == null) {
            if (AppPreferences.getInstance(this).getStartupOption() == "1" || QuareriaSettings.getInstance(this).startupOption == 1) {
                this.applyStartupOption(true)
            }
        }
    }

    /**
     * Mode 2 selects Zenvovo. It is checked only after unite in the non-SH4 setup.
     */
    fun hasZenvovoEnabled(): Boolean {
        return QuareriaSettings.getInstance(this).authenticationMode == 2
    }

    /**
     * The battery level is read from the receiver's static field, not passed in.
     */
    override fun onBatteryLow() {
        Logger2.debug("DGMService", "onBatteryLow")
        val helper = this.notificationHelper!!
        val level = DGMBatteryReceiver.batteryLevel
        helper.updateBatteryNotification(level)
        this.notificationHelper!!.showBatteryLowAlert(level)
        val statusTask = StatusEventTask(this, 4)
        Handler(Looper.getMainLooper()).post(statusTask)

        val batteryLevel = DGMBatteryReceiver.batteryLevel
        val charging = DGMBatteryReceiver.isCharging
        EventRecorder.record(LevelStatusEvent(batteryLevel, charging))
    }

    /**
     * Mode 3 is the lowest-priority mode in the non-SH4 setup chain.
     */
    fun hasModeThree(): Boolean {
        return QuareriaSettings.getInstance(this).authenticationMode == 3
    }

    /**
     * The wifi warning is always cleared, but the status task is posted only when mobile data is
     * not connected.
     */
    override fun onFinished() {
        val mobileConnected = TaskDispatcher.isMobileConnected(this)
        Logger2.info(
            "DGMService",
            String.format(
                Locale.getDefault(),
                "onWifiSignalStrong: current signal: %d, isConnectedMobile: %s",
                this.wifiPowerLevel,
                mobileConnected
            )
        )
        this.notificationHelper!!.clearWifiWarning()
        if (!mobileConnected) {
            Handler(Looper.getMainLooper()).post(StatusEventTask(this, 3))
        }
    }

    /**
     * Mode -1 falls back to the local-login-only setting. Every mode other than 0, 2 and 3 counts
     * as unite, so mode 1 returns true.
     */
    fun hasUniteEnabled(): Boolean {
        val settings = QuareriaSettings.getInstance(this)
        val mode = settings.authenticationMode
        return if (mode == -1) !settings.isLocalLoginOnly() else {
            mode != 0 && mode != 2 && mode != 3
        }
    }

    override fun onBedSelected(bed: BedInfo?) {
        Logger2.info("DGMService", "onDomainBedUpdatedCompleted: objBed=" + bed + ", error=null")
        (this.domainListener as DomainCallbacks?)?.onBedSelected(bed)
    }

    /**
     * A missing Domain module counts as available, so no availability request is sent for it.
     */
    fun isDomainAvailable(): Boolean {
        val module = this.moduleRegistry.getModule("Domain") as DomainModule?
        return module?.isAvailable ?: true
    }

    override fun onProgress(i: Int) {
        Logger2.info(
            "DGMService",
            String.format(Locale.getDefault(), "onWifiSignalChange: intWifiPowerLevel=%d", i)
        )
        // The level is stored before the task is posted, so code reading wifiPowerLevel sees the
        // new value.
        this.wifiPowerLevel = i
        val signalChangeTask = SignalChangeTask(this, i, 0)
        Handler(Looper.getMainLooper()).post(signalChangeTask)
    }

    fun isBootstrapCompleted(): Boolean {
        return this.bootstrapCompleted
    }

    /**
     * This returns false until a connection manager is set.
     */
    fun isConnected(): Boolean {
        val manager = this.connectionManager
        return manager != null && manager.isConnected()
    }

    /**
     * Patient data is restricted only when PrivacyMode is non-zero and a loaded Permission module
     * lacks PATIENT_DATA_VIEW. Without the Permission module nothing is restricted.
     */
    fun isPatientDataRestricted(): Boolean {
        val publicMode = ((AppPreferences.getInstance(this).prefs as SharedPreferences).getInt("PrivacyMode", 0) != 0)
        if (!publicMode) {
            return false
        } else {
            val permModule = this.moduleRegistry.getModule("Permission") as PermissionModule?

            return permModule != null && permModule.findPermission(
                "DIGISTATMOBILE",
                "PATIENT_DATA_VIEW"
            ) == null
        }
    }

    override fun onBedPatientSelected(bed: BedInfo?, patient: PatientData?) {
        Logger2.info(
            "DGMService",
            "onDomainPatientDismissedCompleted: objBed=$bed, objPatient=$patient, error=null"
        )
        (this.domainListener as DomainCallbacks?)?.onBedPatientSelected(bed, patient)
    }

    fun onAnonymizeStatusChange(z: Boolean) {
        Logger2.info("DGMService", "onAnonymizeStatusChange: status=$z")
        val booleanStatusTask = BooleanStatusTask(this, z, 1)
        Handler(Looper.getMainLooper()).post(booleanStatusTask)
    }

    /**
     * Without a listener the filtered list is dropped and only a warning is logged.
     */
    override fun onFilteredList(list: ArrayList<PatientData>?, error: ServerError?) {
        val listener = this.domainListener
        if (listener != null) {
            (listener as DomainCallbacks).onFilteredList(list, error)
            return
        }
        Logger2.warn(
            "DGMService",
            "onPatientSearchResult: WARN: no listener attached"
        )
    }

    /**
     * Requests system options for every module registered with the options module's manager. An
     * empty module list still sends a request with no items. Nothing is sent when the options
     * module or its manager is missing.
     */
    fun onAnonymousPermissions(error: ServerError?) {
        var requestMessage: RequestMessage? = null
        Logger2.info("DGMService", "onAnonymousPermissions: , error=$error")

        Logger2.info("DGMService", "doAskSystemOptions")

        val systemOptionModule: ModuleBase? = this.getSystemOptionsModule()

        if (systemOptionModule != null) {
            if (systemOptionModule.moduleManager == null) {
                requestMessage = null
            } else {
                requestMessage = RequestMessage(4)
                requestMessage.items = ArrayList<String?>()

                for (moduleBase: ModuleBase? in systemOptionModule.moduleManager.modules as ArrayList<ModuleBase?>) {
                    requestMessage.items.add(moduleBase!!.moduleName)
                }
            }

            if (requestMessage != null) {
                // The request time is recorded only while bootstrap is still running.
                if (!this.bootstrapCompleted) {
                    this.anonymousPermissionsTime = System.currentTimeMillis()
                }

                this.sendMessage(requestMessage.toXml())
            }
        }
    }

    /**
     * With no notification helper nothing else happens: no status task is posted and no battery
     * event is recorded.
     */
    override fun onBatteryRegular(i: Int) {
        Logger2.info("DGMService", "onBatteryRegular: chargeValue=$i")
        val helper = this.notificationHelper
        if (helper == null) {
            Logger2.debug("DGMService", "onBatteryRegular: NotificationManager is null or notification_id not valued")
        } else {
            helper.updateBatteryNotification(DGMBatteryReceiver.batteryLevel)
            this.notificationHelper!!.clearBatteryLowAlert()

            val signalChangeTask = SignalChangeTask(this, i, 1)
            Handler(Looper.getMainLooper()).post(signalChangeTask)

            val batteryLevel = DGMBatteryReceiver.batteryLevel
            val charging = DGMBatteryReceiver.isCharging

            EventRecorder.record(LevelStatusEvent(batteryLevel, charging))
        }
    }

    override fun onAutomaticLoginCompleted(error: ServerError?) {
        val fmt = "onAutomaticLoginCompleted: error=%s, listener=%s"
        val listener = this.activity?.javaClass?.simpleName ?: this.activity

        Logger2.info("DGMService", String.format(fmt, error, listener))
        // This requires the SystemOptions module; its absence makes the non-null assertion throw.
        this.getSystemOptionsModule()!!.reload()

        val module = this.moduleRegistry.getModule("User") as UserModule?

        if (module != null) {
            val user = module.currentUser
            if (user != null) {
                val helper = this.notificationHelper!!
                helper.userLogin = user.login
                helper.userDisplayName = user.displayName
                helper.updateUserNotification()
            } else {
                val helper = this.notificationHelper!!
                helper.userDisplayName = null
                helper.userLogin = null
            }
        }

        val moduleManager: ModuleManager = this.moduleRegistry
        // Modules get the login result before the main-thread task is posted.
        moduleManager.dispatch(DelegatingCallback(15, error))

        val loginResultTask = LoginResultTask(this, error, 2)
        Handler(Looper.getMainLooper()).post(loginResultTask)
    }


    /**
     * These flags live in the companion object, so they are shared by every instance in the
     * process and outlive any single service.
     */
    companion object {
        var isServiceStarting: Boolean = false
        var isServiceRunning: Boolean = false
        var authPending: Boolean = false
        var availabilityPending: Boolean = false
    }
}
