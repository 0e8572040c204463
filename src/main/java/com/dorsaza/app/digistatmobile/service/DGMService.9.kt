package com.dorsaza.app.digistatmobile.service

import app.user.LoginMessage
import app.user.UserRef
import alarm.AlarmScheduler
import alarms.AlarmListener
import app.analytics.recorder.EventRecorder
import android.app.AlarmManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import binding.BindingListener
import app.callback.ResponseCallback
import app.settings2.ChangeListener
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.auth.AuthModule
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.log.LogModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver
import com.dorsaza.commonlib.analytics.model.Event
import com.dorsaza.commonlib.exception.CrashDatabase
import com.dorsaza.commonlib.exception.ExceptionRecord
import socket.pool.ConnectionDesc
import connection.ConnectionListener
import socket.pool.ConnectionManager
import socket.pool.PoolEntry
import state.DashboardFilterList
import dispatch.DispatchTask
import core.BedInfo
import core.DomainCallbacks
import domainevents.DomainEventListener
import app.error.ServerError
import app.error.SyncExceptionStore
import events.AnalyticsListener
import events.UserEventListener
import app.collections.ViewUtils
import holder.ActionListener
import holder.BaseHolder
import holder.ReliabilityListener
import app.installer.InstallCallback
import license.LicenseConfig
import app.callbacks2.LoadCallback
import app.archive.Logger2
import app.xml.DomainMessage
import app.xml.PatientSearchMessage
import app.modules2.ModuleBase
import modulebase.ModuleRunnable
import app.modules.ModuleManager
import network.BatteryStatus
import network.NetworkInfoListener
import notifier.AlarmNotifier
import app.prefs.AppPreferences
import app.media.ProgressListener
import app.restrictions.AppRestrictionsHandler
import app.service.helper.AuthorizationFailureListener
import app.service.helper.BooleanStatusTask
import app.service.helper.StringEventTask
import app.user.UserInfo
import session.UserSessionListener
import settings.QuareriaSettings
import app.tasks.ActionRunner
import app.tracking.EventType
import app.quareria.service.UploadCallback
import upload.UploadManager
import utils.ToastUtils
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

// Background service that manages the DAS connection, reconnect alarms,
// outgoing module messages and the listeners bound to it.
class DGMService : Service(), ConnectionListener, ChangeListener, DomainEventListener, UserSessionListener, DomainCallbacks, ResponseCallback, ProgressListener, LoadCallback, InstallCallback, UploadCallback, UserEventListener, AnalyticsListener, NetworkInfoListener, BaseHolder, ActionListener {
    var anonymousRequestStarted = false
    var isTerminating = false
    var lastEventTime = -1L

    var anonymousPermissionsTime = -1L

    var connected = false
    lateinit var moduleRegistry: ModuleManager
    lateinit var deviceStatus: AppRestrictionsHandler
    lateinit var mobileNetworkInfo: BatteryStatus

    var connectionManager: ConnectionManager? = null

    var boundActivity: ComponentActivity? = null
    var baseActivity: BaseActivity? = null
    var bindingListener: BindingListener? = null
    var activity: ComponentActivity? = null
    var domainListener: BaseActivity? = null
    var authorizationFailureListener: AuthorizationFailureListener? = null
    var mainActivity: BaseMainActivity? = null
    var activitySlot: ComponentActivity? = null
    var alarmListener: AlarmListener? = null
    var uploadActivity: ComponentActivity? = null
    var uploadManager: UploadManager? = null
    var batteryActivity: ComponentActivity? = null
    var batteryReceiver: DGMBatteryReceiver? = null
    var authStateActivity: ComponentActivity? = null
    var authStateReceiver: AuthStateReceiver? = null
    var alarmNotifier: AlarmNotifier? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        Logger2.info(
            TAG,
            String.format(
                "onTaskRemoved: %s",
                rootIntent
            )
        )
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Rebinding through the activity's service helper happens before stopSelf, because Android
     * does not destroy a service while a client is bound to it. If bindService throws, the helper
     * starts the service instead.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        if (baseActivity != null) {
            val helper = baseActivity!!.serviceHelper
            if (helper != null) {
                val serviceIntent = Intent(helper.context, DGMService::class.java)
                try {
                    helper.context.bindService(
                        serviceIntent,
                        helper.connection,
                        Context.BIND_AUTO_CREATE
                    )
                } catch (e: RuntimeException) {
                    ToastUtils.startServiceCompat(helper.context, serviceIntent)
                }
            }
        }
        this.stopSelf(startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger2.verbose(
            TAG,
            "onUnbind: intent=$intent"
        )
        if (boundActivity != null) {
            boundActivity = null
        }
        super.onUnbind(intent)
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all clients have left.
        return true
    }

    fun checkDemoNotification() {
        val authModule = moduleRegistry.getModule("Auth") as AuthModule?
        if (authModule != null) {
            val authType = authModule.authorizationType
            if (authType != null && authType.isNotEmpty()) {
                val isDemoLicense =
                    authModule.authorizationType != null && authModule.authorizationType.isNotEmpty() && authModule.authorizationType.equals(
                        "DEMO",
                        ignoreCase = true
                    )
                if (isDemoLicense) {
                    @Suppress("UNUSED_VARIABLE")
                    val licenseLevel = LicenseConfig.level
                    val now = System.currentTimeMillis()
                    // Show the demo notification at most every 30 seconds
                    if (now - lastEventTime > 30000L) {
                        alarmNotifier!!.createDemoModeNotification(
                            alarmNotifier!!.context.getString(
                                R.string.quareria_notification_demo_string
                            )
                        )
                        lastEventTime = System.currentTimeMillis()
                    }
                    Logger2.verbose(
                        TAG,
                        "checkDemoNotification: isDemoLicense=$isDemoLicense"
                    )
                }
            }
        }
    }

    override fun onUserBadgeSet(user: UserRef?, error: ServerError?) {
        Logger2.verbose(
            TAG,
            String.format(
                "onUserBadgeSet: error=%s",
                error ?: "null"
            )
        )
        // Handling is posted to the main looper, so the badge result is processed on the main
        // thread whatever thread calls this.
        val runnable = DispatchTask(
            this@DGMService,
            user, MIGRATION_2_2_2, error
        )
        Handler(
            Looper.getMainLooper()
        ).post(runnable)
    }


    override fun onBatteryChargeStatusChange(isCharging: Boolean) {
        Logger2.debug(
            TAG,
            "onBatteryChargeStatusChange: isCharging=$isCharging"
        )
        // The charge state is handed to the main thread through a posted task instead of being
        // handled on the caller's thread.
        val task = BooleanStatusTask(
            this,
            isCharging,
            0
        )
        Handler(
            Looper.getMainLooper()
        )
            .post(task)
    }

    fun syncLocalStacktraces() {
        val sync = SyncExceptionStore.getInstance(
            baseContext
        )
        val exceptionsToSend = CrashDatabase.getInstance(
            sync.context
        ).exceptionsToSend
        // Only the first pending crash record is sent per call. The listener must be registered
        // before the message goes out; a failed registration throws instead of sending.
        if (exceptionsToSend.size > 0) {
            if (isSessionActive()) {
                Logger2.verbose(
                    TAG,
                    "checkLocalStacktraces: data found! Starting sync.."
                )
                val sync2 = SyncExceptionStore.getInstance(
                    baseContext
                )
                val exceptionsToSend2 = CrashDatabase.getInstance(
                    sync2.context
                ).exceptionsToSend
                Logger2.debug(
                    "b",
                    String.format(
                        Locale.getDefault(),
                        "syncDataWithServer: elements to send: %d",
                        exceptionsToSend2.size
                    )
                )
                if (exceptionsToSend2.size > 0) {
                    val first = exceptionsToSend2.get(0) as ExceptionRecord
                    val logModule = this.moduleRegistry.getModule("Log") as LogModule?
                    if (logModule != null) {
                        val listener = DashboardFilterList(sync2, first, this, logModule)
                        Logger2.verbose(
                            "LogModule",
                            "setCrashListener: setting $listener"
                        )
                        if (ViewUtils.registerListener(
                                listener
                            )
                        ) {
                            logModule.crashListener = listener
                            // The record is flattened into a map-like string and Base64-encoded
                            // with NO_WRAP. The Body then holds no line breaks and no characters
                            // that need XML escaping.
                            ViewUtils.sendJoinedMessage(
                                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Log</SourceModule><DestinationModule>LogManager</DestinationModule><Command>WriteCrashLog_RQ</Command><Body>",
                                Base64.encodeToString(
                                    ("{data_insert=" + first.dataInsert + ", device_id=" + first.deviceId + ", user_id=" + first.userId + ", os_version=" + first.osVersion + ", app_versionname=" + first.appVersionName + ", app_versioncode=" + first.appVersionCode + ", stacktrace=" + first.stackTrace + "}").toByteArray(),
                                    Base64.NO_WRAP
                                ),
                                "</Body></MobileMessage>",
                                this
                            )
                        } else {
                            throw RuntimeException("setListener failed!")
                        }
                    } else {
                        Logger2.warn(
                            "b",
                            "sendToServerAsync: WARN: Cannot find module 'Log'! Check modules xml configuration file"
                        )
                    }
                }
            } else {
                Logger2.warn(
                    TAG,
                    "checkLocalStacktraces: sync skipped because socket not connected"
                )
            }
        } else {
            Logger2.debug(
                TAG,
                "checkLocalStacktraces: no data to sync"
            )
        }
    }

    fun showToast(message: String?) {
        Logger2.verbose(
            TAG,
            "requestToast: message=$message"
        )
        // The toast request is posted to the main looper because toasts are shown from the main
        // thread.
        Handler(
            Looper.getMainLooper()
        )
            .post(
                StringEventTask(
                    this,
                    message,
                    0
                )
            )
    }

    fun connectToDASServer(connectionDesc: ConnectionDesc) {
        Logger2.verbose(
            TAG,
            "connectToDASServer"
        )
        // There are four cases. With no manager, one is created together with a pool. With a
        // manager that has no connections, a new pool is built. With an unconnected pool that is
        // missing or not pending, the pool is rebuilt. A pending pool or a connected one is left
        // alone, so a connect already in progress is not doubled.
        val client = connectionManager
        if (client == null) {
            connectionManager = ConnectionManager(this, this, true)
            connectionManager!!.createPool(
                connectionDesc,
                QuareriaSettings.getInstance(
                    applicationContext
                ).cpData
            )
            Logger2.verbose(
                TAG,
                "connectToDASServer: WARN: has not client.."
            )
        } else if (!client.hasConnections()) {
            client.createPool(
                connectionDesc,
                QuareriaSettings.getInstance(
                    applicationContext
                ).cpData
            )
        } else if (!client.isPoolConnected()) {
            val pool = client.pool

            if (pool == null || !pool.isPending) {
                client.createPool(
                    connectionDesc,
                    QuareriaSettings.getInstance(
                        applicationContext
                    ).cpData
                )
            } else {
                Logger2.warn(
                    TAG,
                    "connectToDASServer: WARN: nothing to do?"
                )
            }
        } else {
            // pool is connected
            Logger2.warn(
                TAG,
                "connectToDASServer: WARN: nothing to do?"
            )
        }
    }

    /**
     * Only the free-text data is escaped before it goes into the XML; codeType is written as a
     * number into ScanType. The Domain module must be registered, or the cast throws.
     */
    fun resolvePatientCode(codeType: Int, _data: String?) {
        Logger2.verbose(
            TAG,
            String.format(
                "resolvePatientCode: type=%d, data=%s",
                codeType,
                _data
            )
        )
        val domainModule = this.moduleRegistry.getModule("Domain") as DomainModule
        val data = ToastUtils.escapeXml(_data)
        val xmlTemplate =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>PatientManager</DestinationModule>" + "<Command>%s</Command><Body><TagData><Data>%s</Data><ScanType>%d</ScanType></TagData></Body></MobileMessage>"
        sendMessageAsync(
            String.format(
                Locale.getDefault(),
                xmlTemplate,
                "ResolvePatientCode_RQ",
                data,
                codeType
            )
        )
    }

    fun disconnectFromDASServer() {
        if (connectionManager != null) {
            ViewUtils.logFlag(
                "disconnectFromDASServer: hasClientThread=",
                TAG,
                connectionManager!!.hasConnections()
            )
        } else {
            Logger2.verbose(
                TAG,
                "disconnectFromDASServer: hasClientThread=null connection manager"
            )
        }
        if (connectionManager != null && connectionManager!!.hasConnections()) {
            val manager = connectionManager!!
            Logger2.verbose("c", "stopClientThread")
            val pool = manager.pool
            if (pool != null) {
                val connections = pool.connections
                Logger2.verbose(
                    "d",
                    String.format(
                        Locale.getDefault(),
                        "stopClients: stoppedByUser: %s, pool size: %d",
                        true,
                        connections.size
                    )
                )
                // Stop every client thread of the pool as stopped by the user
                var i = 0
                // Entries, and the connection inside an entry, may be null and are skipped. Each
                // thread is stopped with the flag true, which is logged above as stoppedByUser.
                while (i < connections.size) {
                    val entry = connections.get(i) as PoolEntry?
                    if (entry != null) {
                        val clientThread = entry.connection
                        clientThread?.stopThread(true)
                    }
                    i++
                }
            } else {
                Logger2.warn("c", "stopClientThread: WARN! connection pool is null!")
            }
            cancelReconnect()
        } else {
            Logger2.verbose(
                TAG,
                "disconnectFromDASServer: WARN: has not client.."
            )
        }
    }

    override fun onSaved(error: ServerError?) {
        ViewUtils.logError(
            error,
            "onDomainBedsCompleted: error=",
            TAG
        )
        // domainListener is told about the result before patients are requested, whether the save
        // failed or not.
        if (domainListener != null) {
            (domainListener as DomainCallbacks).onSaved(error)
        }
        if (error == null) {
            val domainModule = moduleRegistry.getModule("Domain") as DomainModule?
            if (domainModule != null) {
                val ids: MutableList<String?> = ArrayList()
                // Empty bed ids and "0" are left out. Beds "12", "0", "", "7" give
                // <IDs><ID>12</ID><ID>7</ID></IDs>. With no usable bed the request still goes out
                // with an empty <IDs></IDs>.
                for (bedInfo in domainModule.beds as ArrayList<BedInfo>) {
                    if (bedInfo.bedId.isNotEmpty() && !bedInfo.bedId.equals(
                            "0",
                            ignoreCase = true
                        )
                    ) {
                        ids.add(bedInfo.bedId)
                    }
                }
                // The time is stamped only while no anonymous request has started, so an earlier
                // stamp is kept once one has.
                if (!anonymousRequestStarted) {
                    anonymousPermissionsTime = System.currentTimeMillis()
                }
                var domainMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>PatientManager</DestinationModule><Command>GetPatients_RQ</Command><Body><IDs>"

                for (id in ids) {
                    domainMessage = "$domainMessage<ID>$id</ID>"
                }
                domainMessage = "$domainMessage</IDs></Body></MobileMessage>"
                // This goes through the synchronous sendMessage, which fails with false when there
                // is no active connection.
                sendMessage(domainMessage)
            }
        }
    }

    override fun notifyResult(isTablet: Boolean, versionCode: Int, enforce: Boolean, error: ServerError?) {
        if (error != null) {
            Logger2.warn(
                TAG,
                "onAPKVersionCheck: WARN: $error"
            )
        }
        if (mainActivity != null) {
            mainActivity!!.notifyResult(isTablet, versionCode, enforce, error)
        }
    }

    override fun onLoaded(error: ServerError?) {
        ViewUtils.logError(
            error,
            "onGetMyPatientsStatus: error=",
            TAG
        )
    }

    fun scheduleReconnectDefault() {
        val prefs = AppPreferences.getInstance(this)
        // The delay comes from the "ReconnectScheduleMs" preference and falls back to 7500 ms when
        // that key has never been written.
        val millis = (prefs.preferences as SharedPreferences)
            .getInt("ReconnectScheduleMs", 7500)
        scheduleReconnect(millis)
    }

    fun changeMyBedStatusAll(isActive: Boolean) {
        ViewUtils.logFlag(
            "doChangeMyBedStatusAll: add=",
            TAG,
            isActive
        )
        (this.moduleRegistry.getModule("Domain") as DomainModule).javaClass
        // The cast above throws when the Domain module is not registered, so nothing is sent then.
        // DomainMessage gets 0 when isActive is true and 1 otherwise.
        sendMessageAsync(DomainMessage(if (isActive) 0 else 1).toXml())
    }

    fun scheduleReconnect(delayBeforeReconnectMs: Int) {
        Logger2.verbose(
            TAG,
            String.format(
                Locale.getDefault(),
                "scheduleReconnect: after %d ms",
                delayBeforeReconnectMs
            )
        )
        val reconnectIntent = createReconnectIntent()
        val sdkVersion = Build.VERSION.SDK_INT
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // Trigger time rounded down to the whole second
        val triggerTime =
            (System.currentTimeMillis() + delayBeforeReconnectMs) / 1000L * 1000L

        // Exact alarms are always used below Android 13. From Android 13 on they are used only
        // when canScheduleExactAlarms() is true; otherwise no reconnect alarm is set and the call
        // just returns. With the rounding above, now = 1_000_400 ms and a delay of 7500 give a
        // trigger time of 1_007_000 ms.
        if (sdkVersion < Build.VERSION_CODES.TIRAMISU || alarmManager.canScheduleExactAlarms()) {
            // Below Android 6 setExact is used; from 6 on the allow-while-idle variant is used so
            // the alarm can still fire in Doze.
            if (sdkVersion < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, reconnectIntent)
            } else {
                AlarmScheduler.setExactAndAllowWhileIdle(alarmManager, triggerTime, reconnectIntent)
            }
        }
    }

    fun loginViaZenvovo(username: String) {
        ViewUtils.logValue(
            "doLoginViaZenvovo: strZenvovoUsername=",
            username,
            TAG
        )
        val userModule = moduleRegistry.getModule("User") as UserModule?
        if (userModule != null) {
            val loginMessage =
                LoginMessage(MIGRATION_1_2_1, username, "").toXml()
            sendMessageAsync(loginMessage)
        }
    }

    fun sendMessage(message: String): Boolean {
        ToastUtils.checkArgument(message)
        // connectionManager must be non-null here. This returns false when there are no
        // connections, when the message is empty, or when the pool has no active connection.
        if (!connectionManager!!.hasConnections()) {
            Logger2.warn(TAG, "sendMessage: WARN: has no clientThread")
            return false
        } else {
            connectionManager!!.javaClass

            if (message.length < 1) {
                Logger2.warn(
                    "c",
                    "sendMessage: WARN: data to send is empty"
                )
                return false
            } else {
                val pool = connectionManager!!.pool
                if (pool != null && pool.connections.isNotEmpty() && pool.hasActiveConnection()) {
                    val data = connectionManager!!.codec.encode(message)

                    // The active connection is checked again after encoding, and false is returned
                    // if it is gone by then.
                    return if (pool.hasActiveConnection()) {
                        pool.activeConnection!!.connection.send(data)
                    } else false
                } else {
                    Logger2.warn(
                        "c",
                        "sendMessageAsync: WARN: null client thread!"
                    )
                    return false
                }
            }
        }
    }
    fun loginViaOidc(strOIDCJson: String) {
        ViewUtils.logValue(
            "doLoginViaOIDC: strOIDCJson=",
            "<hidden>",
            TAG
        )
        val userModule = moduleRegistry.getModule("User") as UserModule?
        if (userModule != null) {
            // The OIDC JSON is stored as lastUserId. Every other credential field is nulled
            // explicitly, so the OIDC JSON is the only credential the message carries. The log
            // above prints "<hidden>" instead of the JSON.
            userModule.lastUserId = strOIDCJson
            val loginMessage = LoginMessage()
            loginMessage.username = null
            loginMessage.badgeId = null
            loginMessage.password = null
            loginMessage.pin = null
            loginMessage.uniteUserId = null
            loginMessage.uniteCallId = null
            loginMessage.zenvovoUsername = null
            loginMessage.oidcJson = strOIDCJson
            sendMessageAsync(loginMessage.toXml())
        }
    }

    /**
     * Null or empty messages are refused before connectionManager is touched. Otherwise
     * connectionManager must be non-null, and the result is whatever its sendMessage returns.
     */
    fun sendMessageAsync(message: String?): Boolean {
        if (message.isNullOrEmpty()) {
            Logger2.warn(
                TAG,
                "sendMessageAsync: WARN: invalid or null message!"
            )
            return false
        } else {
            val isConnected = connectionManager!!.hasConnections()
            if(!isConnected) {
                Logger2.warn(
                    TAG,
                    "sendMessageAsync: WARN: has no clientThread"
                )
                return false
            } else {
                return connectionManager!!.sendMessage(message)
            }
        }
    }

    fun loginViaUnite(strUniteUserID: String, strUniteCallID: String) {
        Logger2.verbose(
            TAG,
            ("doLoginViaUnite: strUniteUserID=" + strUniteUserID + " strUniteCallID=" + strUniteCallID)
        )
        val userModule = moduleRegistry.getModule("User") as UserModule?
        if (userModule != null) {
            // The Unite user id is stored as lastUsername before the login request is sent.
            userModule.lastUsername = strUniteUserID
            sendMessageAsync(
                LoginMessage(
                    MIGRATION_1_1_2,
                    strUniteUserID,
                    strUniteCallID
                ).toXml()
            )
        }
    }

    fun sendReliabilityInfo() {
        Logger2.verbose(
            TAG,
            "sendReliabilityInfo"
        )
        val communicationModule =
            moduleRegistry.getModule("Communication") as CommunicationModule?
        if (communicationModule != null) {
            val technicalAlarms = communicationModule.technicalAlarms
            val empty = technicalAlarms.isEmpty()
            val localFaults = communicationModule.localFaults
            // Reliable only when there are no technical alarms and no local faults
            val ret = empty && localFaults.isEmpty()
            Logger2.debug(
                "CommunicationModule",
                String.format("isReliable: DEBUG: mapTechnicalAlarms=%s", technicalAlarms)
            )
            Logger2.debug(
                "CommunicationModule",
                String.format("isReliable: DEBUG: mapFault_Local=%s", localFaults)
            )
            Logger2.debug(
                "CommunicationModule",
                String.format("isReliable: DEBUG: mapFault_Driver=%s", communicationModule.driverFaults)
            )
            Logger2.debug(
                "CommunicationModule",
                "isReliable: DEBUG: ret=$ret"
            )
            Logger2.verbose(
                TAG,
                "sendReliabilityInfo: is reliable: $ret"
            )
            // Every registered module is told about the new reliability state, even when
            // activitySlot is null.
            for (moduleBase in moduleRegistry.modules as ArrayList<ModuleBase>) {
                moduleBase.onActiveChanged(ret)
            }
            if (activitySlot != null) {
                val trackingEventType: EventType = EventType.ALARM
                // activitySlot must implement ReliabilityListener. When reliable, the running
                // TECH_ALARM_EVENT_ID tracking is stopped and a reliable count is recorded.
                if (ret) {
                    (activitySlot as ReliabilityListener).onStart()
                    EventRecorder.stopTrackingFor(
                        "TECH_ALARM_EVENT_ID",
                        null as HashMap<String?, String?>?
                    )
                    EventRecorder.recordEvent(
                        Event(
                            trackingEventType
                        ).addMeasure("TECH_ALARM_RELIABLE", 1)
                    )
                } else {
                    (activitySlot as ReliabilityListener).onStop2()
                    // Any earlier tracking is stopped before a new one starts, so each unreliable
                    // spell gets its own TECH_ALARM_DURATION.
                    EventRecorder.stopTrackingFor(
                        "TECH_ALARM_EVENT_ID",
                        null as HashMap<String?, String?>?
                    )
                    EventRecorder.startTrackingFor(
                        "TECH_ALARM_EVENT_ID",
                        "TECH_ALARM_DURATION",
                        Event(trackingEventType)
                    )
                    EventRecorder.recordEvent(
                        Event(
                            trackingEventType
                        ).addMeasure("TECH_ALARM_UNRELIABLE", 1)
                    )
                }
            }
        }
    }

    fun logout() {
        Logger2.verbose(
            TAG,
            "doLogout"
        )
        val userModule = moduleRegistry.getModule("User") as UserModule?
        if (userModule != null) {
            // The warning does not stop the logout. lastUserId is cleared and Logout_RQ is sent
            // anyway.
            if (!userModule.isStartTimePending) {
                Logger2.warn(
                    TAG,
                    "doLogout: WARN: user appears not logged!"
                )
            }
            userModule.lastUserId = ""
            sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>User</SourceModule><DestinationModule>UserManager</DestinationModule><Command>Logout_RQ</Command><Body /></MobileMessage>")
        }
    }

    fun setDisconnectMuteMode(modeOn: Boolean) {
        ViewUtils.logFlag("setDisconnectMuteMode: ModeOn=", TAG, modeOn)
        // The mute mode flag is kept in the field named connected.
        connected = modeOn
    }

    override fun onUserVerified(userInfo: UserInfo?, hashMap: HashMap<*, *>?, error: ServerError?) {
        // The listener name is worked out only when the string is formatted. A null activity
        // prints as "null".
        val object2 = object : Any() {
            override fun toString(): String {
                val o2 = activity
                return if (o2 != null) o2.javaClass.simpleName else o2.toString()
            }
        }

        Logger2.verbose(
            TAG,
            String.format(
                "onUserVerified: error=%s, listener=%s",
                error, object2
            )
        )
        // The verification result is processed on the main thread through the posted runner.
        val runner = ActionRunner(this, userInfo, hashMap, error, 6)
        Handler(
            Looper.getMainLooper()
        ).post(runner)
    }

    fun searchPatient(code: String) {
        ViewUtils.logValue("doSearchPatient: code=", code, TAG)
        val domainModule = moduleRegistry.getModule("Domain") as DomainModule
        domainModule.javaClass
        sendMessageAsync(PatientSearchMessage(code).toXml())
    }

    fun setDomainListener(listener: DomainCallbacks?) {
        Logger2.debug(
            TAG,
            String.format(
                "setListenerDomain: %s",
                if (listener == null) listener else listener.javaClass.simpleName
            )
        )
        // The listener must be a BaseActivity or null, or the cast throws.
        domainListener = listener as BaseActivity?
    }

    override fun onMobileNetworkInfo(objInfo: BatteryStatus) {
        Logger2.verbose(
            TAG,
            "onMobileNetworkInfo: objInfo=$objInfo"
        )
        // The latest info is stored before the task is posted, so it is already in place when the
        // posted task runs.
        mobileNetworkInfo = objInfo
        val task = ModuleRunnable(MIGRATION_3_2_3, this, objInfo)
        Handler(
            Looper.getMainLooper()
        ).post(task)
    }

    companion object {
        private const val MIGRATION_2_2_2 = 21
        private const val MIGRATION_1_2_1 = 2
        private const val MIGRATION_1_1_2 = 1
        private const val MIGRATION_3_2_3 = 7
        private val TAG = DGMService::class.java.simpleName
    }
}
