/*
 * Runs the app's background service. It owns the socket pool to the server, the module registry,
 * the foreground and alarm notifications and the periodic check-service loop. onStartCommand
 * builds the helpers once and passes message extras to handleMessage. onConnected sends the
 * authorization request, and the server's replies come back as callbacks that move through
 * permissions, system options, beds and patients until onDomainPatientsCompleted ends the
 * bootstrap. Requests leave as hand-built XML through sendMessage or sendMessageAsync, and
 * incoming text is parsed in onMessage and routed by destination module. Most callbacks update
 * notifications or post a coded task to the main looper.
 */
package com.dorsaza.app.digistatmobile.service

import alarm.AddTechnicalAlarmsRequest
import alarm.AlarmListResponse
import alarm.AlarmResponse
import alarm.AlarmEvent
import alarm.AlarmScheduler
import app.util3.AppUtils
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.access.AccessState
import app.access.BarcodeCallbackHandler
import app.access.PatientFilter
import app.alarm.AlarmDetails
import app.analytics.events.AnalyticsEvent
import app.analytics.events2.BuildInfoEvent
import app.analytics.events2.LevelStatusEvent
import app.analytics.events2.VersionFlag
import app.analytics.recorder.EventRecorder
import app.analytics.recorder.Recorder
import app.archive.LogFileNameParser
import app.archive.Logger2
import app.archive.ZipArchiver
import app.archive.ZipCreationTask
import app.backpress.AndroidCompatHelper
import app.backpress.BrandingEventListener
import app.callback.ResponseCallback
import app.callbacks2.LoadCallback
import app.collections.ViewUtils
import app.common.CallbackHandler
import app.common.Bed as TaskHandler
import app.communication.RequestHandler
import app.coroutine.ShareHelper
import app.cynelio.listeners2.OrderStatus
import app.device.DeviceUtils
import app.dgm.util.DgmDispatcher
import app.dispatch2.CommandDispatcher
import app.dispatch2.CommandRoute
import app.dock.DockMonitor
import app.error.ErrorInfo
import app.error.ServerError
import app.error.SyncExceptionStore
import app.installer.InstallCallback
import app.listeners2.CallbackDispatcher as ListenerCallbackDispatcher
import app.media.ProgressListener
import app.media.ThumbnailItem
import app.media.feedback.SoundEntry
import app.media.feedback.SoundManager
import app.media.feedback.TtsEngine
import app.media.feedback.TtsProgressListener
import app.media.feedback.VibrationHelper
import app.sound.SoundPlayer
import xml.ParsedMessage
import app.message.XmlMessage
import app.model.display.ParamBinding
import app.model7.ModuleListener
import app.modules.ModuleManager
import app.modules2.DispatchTask as ModuleDispatchTask
import app.modules2.ModuleBase
import app.notification2.AlertNotifier
import app.notification2.NotificationChannelHelper
import app.notification4.BaseNotificationHelper
import app.prefs.AppPreferences
import app.quareria.service.CheckServiceScheduler
import app.quareria.service.MycoLogger
import app.quareria.service.ServiceStatus
import app.quareria.service.UploadCallback
import app.quareria.service.ZipUploadManager
import app.restrictions.AppRestrictionsHandler
import app.service.helper.AuthorizationFailureListener
import app.service.helper.BooleanStatusTask
import app.service.helper.DGMServiceListener
import app.service.helper.DisconnectTask
import app.service.helper.DomainUpdateTask
import app.service.helper.LoginResultTask
import app.service.helper.NavigationEventTask
import app.service.helper.ServiceBinder
import app.service.helper.SessionInitTask
import app.service.helper.SignalChangeTask
import app.service.helper.StatusEventTask
import app.service.helper.StringEventTask
import app.settings2.ChangeListener
import app.settings2.PropertyEntry
import app.tasks.ActionRunner
import app.tasks.AvailabilityTask
import app.tracking.EventType
import app.ui.dispatch.TaskDispatcher
import app.ui.util.ChannelSounds
import app.ui.util2.DateUtils2
import app.ui.util2.FileUtils
import app.ui.util2.SettingsStore
import app.user.LoginMessage
import app.user.UserCommandMessage
import app.auth.AuthStateListener
import app.user.UserRef
import app.util2.CancellableTask
import app.util2.PermissionUtils
import app.util.ToastUtils as AppToastUtils
import app.version.VersionTrackingModule
import app.vitals.datasets.CallbackDispatcher
import app.vitals.datasets.DelegatingCallback
import app.widget.DGMWidgetManager
import app.xml.DomainMessage
import app.xml.PatientSearchMessage
import archive.LogFileUtils
import battery.BatteryListener
import beds.Bed
import app.fennelia.ui.CallbackDispatcher as FenneliaCallbackDispatcher
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.DGMApp
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.manager.dock.DGMDockReceiver
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.alarmfilter.AlarmFilterModule
import com.dorsaza.app.digistatmobile.modules.analytics.AnalyticsModule
import com.dorsaza.app.digistatmobile.modules.api.ApiModule
import com.dorsaza.app.digistatmobile.modules.auth.AuthModule
import com.dorsaza.app.digistatmobile.modules.bcma.BMModule
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule
import com.dorsaza.app.digistatmobile.modules.keepalive.KeepAliveModule
import com.dorsaza.app.digistatmobile.modules.log.LogModule
import com.dorsaza.app.digistatmobile.modules.ocr.OCRModule
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.position.PositionModule
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.modules.waveform.WaveformModule
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMReconnectReceiver
import com.dorsaza.commonlib.analytics.model.Event
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.exception.CrashDatabase
import com.dorsaza.commonlib.exception.ExceptionRecord
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.network.http.CallbackDispatcher as HttpCallbackDispatcher
import com.ralvenex.myco.alertindicator.AlertIndicator
import com.ralvenex.myco.authentication.AuthenticationIntents
import com.ralvenex.myco.authentication.AuthenticationState
import com.ralvenex.uniteidentityprovider.models.User
import com.zenvovo.imda.sdk.MdaSdk
import com.zenvovo.imda.sdk.client.IMdaClient
import common.CommonUtils
import common.ToastUtils as CommonToastUtils
import communication.CommunicationListener
import core.BedInfo
import core.DomainActions
import core.DomainCallbacks
import core.PatientData
import app.vitalsigns.dataset.DispatchTask
import events.SessionEventListener
import events.UserEventListener
import evvetia.EvveTia
import helpers.StringLogger
import app.collections.KindComparator
import app.communication.LifecycleObserver2
import holders.ContextHolder
import java.io.File
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import led.AlertLedManager
import license.LicenseConfig
import logformat.LogFormatter
import media.UriHelper
import network.BatteryStatus
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import orientation.TiltSensorListener
import resource.ResourceManager
import sdk.SdkUtils
import Y3.UserInfo
import app.session.UserSessionListener
import settings.QuareriaSettings
import socket.pool.ConnectionDesc
import socket.pool.ConnectionListener
import socket.pool.ConnectionManager
import socket.pool.PoolEntry
import state.DashboardFilterList
import store.KeyValueStore
import text.ToastUtils as TextToastUtils
import threading.LockedThread
import time.Clock
import utils.ToastUtils

/**
 * Background service that manages the server connection,
 * reconnection, notifications and the service lifecycle.
 */
open class DGMService : Service(), ConnectionListener, ChangeListener, Bed, UserSessionListener, DomainCallbacks, ResponseCallback, ProgressListener, LoadCallback, InstallCallback, UploadCallback, UserEventListener, SessionEventListener, BatteryListener, CommunicationListener, RequestHandler, AuthStateListener, ModuleListener {

    companion object {
        private const val TAG = "DGMService"
        /**
         * Passed as the integer code of the DispatchTask that onUserBadgeSet posts to the main
         * looper together with the user and the error.
         */
        private const val USER_BADGE_TASK = 21
        /**
         * First argument of the three-argument LoginMessage: loginViaZenvovo passes 2 and
         * loginViaUnite passes 1.
         */
        private const val CREDENTIAL_ZENVOVO = 2
        private const val CREDENTIAL_UNITE = 1
        /**
         * Code given to ModuleDispatchTask when onMobileNetworkInfo hands a mobile network report
         * to the main looper.
         */
        private const val NETWORK_INFO_TASK = 7

        /**
         * Kept in the companion object, so these flags are shared by every instance and survive a
         * service restart within the process. terminateService uses isServiceRunning as its guard;
         * onDestroy clears isServiceStarting, authPending and availabilityPending.
         */
        @JvmField
        var isServiceRunning = false

        /**
         * Set true by onDomainPatientsCompleted when hasUniteEnabled is on outside the
         * isSh4ProductDevice path. While it is true, that method skips the Zenvovo and mode-three
         * setups, because they are checked only after it. onDestroy resets it.
         */
        @JvmField
        var isServiceStarting = false

        /**
         * True once onDomainPatientsCompleted has built the client holder for hasZenvovoEnabled.
         * While it is set, every check-service run reconnects that client when it is disconnected
         * and its configuration is not loaded.
         */
        @JvmField
        var authPending = false

        /**
         * Set when onDomainPatientsCompleted builds the mode-three login dispatcher. It is cleared
         * when that mode is off at the next bootstrap, and in onDestroy.
         */
        @JvmField
        var availabilityPending = false

        /**
         * The crypt switch that onStartCommand reads; every connection manager of the process,
         * the settings' connection test included, is built with it.
         */
        @JvmField
        var socketEncryptionEnabled = true
    }

    /**
     * Last server timestamp given to onProgress(Long). It is stored before any validity check, so
     * invalid values below 1 are kept as well.
     */
    var lastLoginTime: Long = -1L

    /**
     * Created lazily in onStartCommand while holding the service's monitor, then kept for the
     * service's lifetime. Reference counting lets overlapping start commands each hold and release
     * their own count.
     */
    @Volatile
    var wakeLock: PowerManager.WakeLock? = null

    var statusText: String = ""

    /**
     * Built by onStartCommand with this service as primary. Its secondary caches, as a Boolean,
     * whether the device has a mobile radio. checkNetworkSignals dereferences it with !!, so no
     * check may run before the first start.
     */
    var mobileInfoHolder: TaskDispatcher? = null

    var reconnectAttempts: Int = 0

    /**
     * The IBinder that onBind hands to clients.
     */
    val serviceHelper = ServiceBinder(this)

    var userActivity: ComponentActivity? = null
    var userListener: BaseActivity? = null
    var alertNotifier: AlertNotifier? = null
    @JvmField var activity: ComponentActivity? = null
    /**
     * Screen that receives the DomainCallbacks forwarded by the service. setDomainListener stores
     * it through a BaseActivity cast, and each use casts it back to DomainCallbacks, so the object
     * must be both.
     */
    @JvmField var domainListener: BaseActivity? = null
    @JvmField
    var mainActivity: BaseMainActivity? = null
    var storeActivity: ComponentActivity? = null
    var store: KeyValueStore? = null
    var statusActivity: ComponentActivity? = null
    var serviceStatus: ServiceStatus? = null
    var batteryActivity: ComponentActivity? = null
    var batteryReceiver: DGMBatteryReceiver? = null
    var authActivity: ComponentActivity? = null
    var authStateReceiver: AuthStateReceiver? = null
    /**
     * The AlertNotifier built in onStartCommand with its channel helper, preloaded sounds,
     * text-to-speech engine and tilt sensor. terminateService releases and clears it.
     * handleSystemOptions and onDomainPatientsCompleted dereference it with !!.
     */
    @JvmField var alarmSettings: AlertNotifier? = null
    /**
     * onProgress(Long) uses it to record that the date-time notification has been cleared. It is
     * set true after a clear and false when a mismatch posts the notification, so the clear runs
     * once per transition and not on every timestamp.
     */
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
    /**
     * Owns the socket pool. It is built in onStartCommand, rebuilt by connectToDASServer when
     * null, and released and nulled by terminateService. sendMessage and sendMessageAsync
     * dereference it with !!, so they must not run after a termination without a reconnect.
     */
    @JvmField var connectionManager: ConnectionManager? = null
    /**
     * Registry of every module, looked up by name strings such as "Domain", "User",
     * "SystemOptions" and "Communication". It is created in onStartCommand and nulled only in
     * onDestroy, and most methods dereference it with !!.
     */
    @JvmField var moduleRegistry: ModuleManager? = null
    var commandDispatcher: CommandDispatcher? = null
    /**
     * CancellableTask created inactive in onStartCommand; terminateService releases and clears it.
     */
    @JvmField var alarmHandler: CancellableTask? = null
    /**
     * VersionTrackingModule that carries the SettingsStore reading the "UMSVersionChecker"
     * preferences; terminateService releases it.
     */
    var connectionTask: VersionTrackingModule? = null
    var deviceStatus: AppRestrictionsHandler? = null
    var batteryLevel: Int = -1
    val notificationsEnabled: Boolean = true
    var isBatteryLow = false
    /**
     * Built disabled and undocked in onStartCommand. The UnavailableWhenDocked option and the
     * bootstrap enable it, and they register a DOCK_EVENT receiver on it at most once.
     */
    var dockMonitor: DockMonitor? = null
    var restrictionsHandler: AppRestrictionsHandler? = null
    var pendingAlerts: KeyValueStore? = null
    var versionTracker: VersionTrackingModule? = null
    /**
     * Name of a module to which onResponse routes the next authorization result through
     * onBootstrapFinished, skipping the normal flow. It is emptied after that one use and on every
     * disconnect.
     */
    var currentUserId: String = ""

    // connection and session state
    var lastEventTime: Long = -1L
    /**
     * Device identifier that goes into the authorization request, the SetMyBedsStatus request and
     * the names of the uploaded log archives.
     */
    @JvmField var deviceId: String = ""
    @JvmField var connectionState: ConnectionDesc? = null
    var connectionDesc: ConnectionDesc? = null
    /**
     * Counts disconnections since the last successful connection. onConnected and a fresh start
     * reset it to 0, and each onDisconnected adds 1 after it has chosen the notification, so the
     * first drop after a connection is reported without sound.
     */
    var retryCount = 0
    var signalStrength = 0
    /**
     * Last wifi level, from 0 to 99, reported through onProgress(Int); onFinished logs it.
     */
    @JvmField var wifiPowerLevel: Int = 0
    var authTimerStart: Long = -1L
    /**
     * Holds the mute flag written by setDisconnectMuteMode. While it is true, onDisconnected
     * updates the service notification without sound or vibration.
     */
    @JvmField var connected = false
    var terminate = false
    var authTimerGapMs = -1L
    var serviceState = 0
    var availabilityCheck = 0

    /**
     * Millisecond time at which onConnected sent the authorization request. The first
     * onDomainPatientsCompleted records the bootstrap duration from it and then resets it to -1.
     */
    var bootstrapStartedAt: Long = -1L
    /**
     * Set by the first error-free onDomainPatientsCompleted of a connection. While it is true,
     * later patient completions go to onDomainReloaded instead of running the bootstrap steps.
     * onDisconnected clears it.
     */
    @JvmField var bootstrapCompleted = false
    /** True while the keep-alive latency warning is shown. */
    @JvmField var latencyWarningActive = false

    /**
     * Millisecond stamp written when a permissions, domain or patients request goes out before
     * anonymousRequestStarted is set. A successful bootstrap and every disconnect reset it to -1.
     */
    var anonymousPermissionsTime: Long = -1L

    /**
     * Title of the module whose licence was last requested from the server; empty when none is
     * pending.
     */
    var pendingLicenseModule: String = ""
    /**
     * Set by an error-free onDomainPatientsCompleted and cleared by onDisconnected.
     * handleSystemOptions applies UnavailableWhenDocked at once only while it is true; otherwise
     * it just stores the flag on the monitor.
     */
    @JvmField var anonymousRequestStarted = false
    /**
     * Absolute gap between the last server timestamp and nowEpochSeconds, or -1 when either value
     * is below 1; written by onProgress(Long).
     */
    var lastAlarmTimeMs: Long = -1L
    var isBackgroundMode = false
    /**
     * Set true once onStartCommand has finished its first-start setup.
     */
    @JvmField var initialized = false
    var isInitialized = false
    val anonymizeStatus: Boolean = false
    val isForegroundService: Boolean = false

    // helper utilities
    val connectionHelper = ServiceBinder(this)
    @JvmField val binder = ServiceBinder(this)

    // listeners
    @JvmField var connectivityListener: ComponentActivity? = null
    /**
     * Receives the authorization result at the end of onResponse. onProgress(Long) only logs when
     * it is absent.
     */
    @JvmField var authorizationListener: AuthorizationFailureListener? = null
    var currentActivity: ComponentActivity? = null
    /**
     * Bound client that hears about connection attempts and connections. It is cast to
     * DGMServiceListener in onConnecting and onConnected, and onUnbind clears it.
     */
    @JvmField var boundActivity: ComponentActivity? = null
    @JvmField
    var baseActivity: BaseActivity? = null
    /**
     * Told by sendReliabilityInfo whether the system is reliable.
     */
    @JvmField var activitySlot: ComponentActivity? = null
    var secondActivitySlot: ComponentActivity? = null
    var thirdActivitySlot: ComponentActivity? = null
    var sharedActivity: ComponentActivity? = null
    var messageListener: ComponentActivity? = null
    @JvmField var connectionListener: ComponentActivity? = null
    @JvmField var authListener: ComponentActivity? = null
    @JvmField var fallbackListener: ComponentActivity? = null
    var uploadActivity: ComponentActivity? = null
    var authStateActivity: ComponentActivity? = null
    var sysActionReceiver: DGMBatteryReceiver? = null
    var sysUserPresentReoceiver: AuthStateReceiver? = null

    // helpers created by onStartCommand and released by terminateService or onDestroy
    @JvmField var alarmNotifier: BaseNotificationHelper? = null
    /**
     * Notification helper that handleSystemOptions uses for alarm sound, vibration, app-info and
     * technical-alarm notifications. It is dereferenced there with !!, so it must be set before
     * those options are handled.
     */
    var notificationDispatcher: BaseNotificationHelper? = null
    /**
     * Wifi tracker built in onStartCommand. counter keeps the last sampled level (-1 before the
     * first sample), value the SignalLimit threshold (-1 until set), enabled whether poor signal
     * is flagged, and service the listener told of changes. onDestroy detaches it and clears it.
     */
    var clockHelper: ServiceStatus? = null
    /**
     * ResourceManager created in onStartCommand; resourceManager exposes it read-only.
     */
    @JvmField var alarmFilterHolder: ResourceManager? = null
    val resourceManager: ResourceManager? get() = alarmFilterHolder
    var taskDispatcher: TaskDispatcher? = null
    var cacheStore: TaskDispatcher? = null
    var userLoginDispatcher: TaskDispatcher? = null
    /**
     * Patient display format. Its primary map turns each StringDetail type into its text, and its
     * secondary holds the name format string. onPatientFormatChange rebuilds both from the
     * preferences.
     */
    @JvmField val dataStore = TaskDispatcher(0, HashMap<String?, String?>(), "")
    /**
     * Routes incoming messages: receivers maps a destination module name to a CommandRoute, whose
     * parser builds the command object. onMessage dereferences it with !!, and onDestroy clears
     * the map and then nulls the field.
     */
    var cache: CommandDispatcher? = null
    /**
     * Dispatcher asked to reload the current user on the login and logout broadcasts and in
     * requestAuthentication. It is built when hasUniteEnabled is on outside the isSh4ProductDevice
     * path and cleared otherwise.
     */
    var connectivityHelper: DgmDispatcher? = null
    /**
     * Holder of the IMdaClient delegate used when hasZenvovoEnabled is on. onDestroy disconnects
     * the client and clears the holder's references.
     */
    var mdaClientHolder: EvveTia? = null
    /**
     * Receives each system option change in onChanged, after the module named by the option.
     */
    @JvmField var dialogManager: BrandingEventListener? = null
    /**
     * Last report from checkNetworkSignals. Only onMobileNetworkInfo sets it, so reading it before
     * the first report throws UninitializedPropertyAccessException.
     */
    lateinit var mobileNetworkInfo: BatteryStatus

    /**
     * Tears down the connection and the helpers that onStartCommand built, leaving the service
     * ready for a full setup on the next start. With reconnect false it also cancels the reconnect
     * alarm. onDestroy passes true, so an alarm scheduled earlier stays in place.
     */
    fun terminateService(reconnect: Boolean) {
        // Computed only for the log line below.
        val hasConnections = connectionManager != null && connectionManager!!.hasConnections()
        Logger2.debug(TAG, "terminateService. (hasClientThread=${hasConnections}, isRunning=$isServiceRunning, reconnect=$reconnect)")

        if (isServiceRunning) {

            // Client threads are marked stopped before the modules and helpers they call back into
            // are released.
            disconnectFromDASServer()

            // Stops the periodic check-service task, so no keep-alive or signal check runs against
            // a stopped service.
            CheckServiceScheduler.getInstance(this).cancelTask()

            // Removes the foreground notification and asks the system to stop. onDestroy comes
            // later, and because isServiceRunning is false by then, it does not call back into
            // this method.
            stopForeground(true)
            stopSelf()

            // moduleRegistry and alarmNotifier are dereferenced with !!, so both must be set
            // whenever isServiceRunning is true, or this throws.
            moduleRegistry!!.resetModules()
            moduleRegistry!!.release()
            alarmNotifier!!.clearDateTimeNotification()
            alarmNotifier!!.clearServiceNotification()

            // Each helper is released and its field nulled. The next onStartCommand builds fresh
            // ones because isServiceRunning is cleared below.
            this.connectionManager?.release()
            this.connectionManager = null

            this.alarmSettings?.release()
            this.alarmSettings = null

            this.alarmHandler?.release()
            this.alarmHandler = null

            this.connectionTask?.release()
            this.connectionTask = null

            this.dockMonitor?.release()
            this.dockMonitor = null

            this.deviceStatus?.release()
            this.deviceStatus = null

            // From here on, a new onStartCommand repeats the whole first-start setup, foreground
            // promotion included.
            isServiceRunning = false

            // Unmutes, so the next session starts with audible disconnection notices.
            setDisconnectMuteMode(false)

        } else {
            // Logs the caller's stack trace so the source of a stop request for a service that was
            // not running can be found.
            Logger2.warn(TAG, "terminateService: WARN: request terminate but service was not running!")
            Logger2.dumpStackTrace(TAG)
        }

        // Runs in both branches, so a stop without reconnect cancels the alarm even when the
        // service was not running.
        if (!reconnect) {
            cancelReconnect()
        }
    }

    /**
     * Builds the broadcast PendingIntent for DGMReconnectReceiver with request code 0. Every call
     * yields an intent equal to the earlier ones, so cancelReconnect matches and cancels the alarm
     * that scheduleReconnect set.
     */
    fun createReconnectIntent(): PendingIntent {
        val intent = Intent(this, DGMReconnectReceiver::class.java)
        // 0x10000000 = Intent.FLAG_RECEIVER_FOREGROUND, 0x2000000 = PendingIntent.FLAG_MUTABLE
        return if (android.os.Build.VERSION.SDK_INT < 31) {
            intent.flags = 0x10000000; PendingIntent.getBroadcast(this, 0, intent, 0)
        } else {
            // From API 31 a PendingIntent must state its mutability, so only this branch passes a
            // flag.
            intent.flags = 0x10000000; PendingIntent.getBroadcast(this, 0, intent, 0x2000000)
        }
    }

    /**
     * Sends a name search asynchronously: skip is passed through unchanged and take is fixed at
     * 20. Nothing is sent when there is no connection.
     */
    fun searchPatient(skip: Int, familyName: String?, givenName: String?) {
        Logger2.verbose("DGMService", "doSearchPatient")
        // Requires a Domain module: the non-null cast throws before anything is sent when it is
        // missing.
        moduleRegistry!!.getModule("Domain") as DomainModule
        val request = PatientSearchMessage()
        request.familyName = familyName
        request.skip = skip
        request.take = 20
        request.givenName = givenName
        sendMessageAsync(request.toXml())
    }

    /**
     * Asks the server to flip the device's availability by sending the opposite of the Domain
     * module's flag. For example, available true sends IsAvailable false. The local flag is not
     * changed here, and nothing is sent without a Domain module.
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

    /**
     * Returns null when the module configuration has no SystemOptions module. onLoginCompleted,
     * onAutomaticLoginCompleted and onLogoutCompleted dereference the result with !!.
     */
    fun getSystemOptionsModule(): SystemOptionsModule? {
        return moduleRegistry!!.getModule("SystemOptions") as SystemOptionsModule?
    }

    /**
     * Decided only by the Permission module's PATIENT_VIDEO_VIEW lookup; without a Permission
     * module the answer is false.
     */
    fun canViewPatientVideo(): Boolean {
        val module = moduleRegistry!!.getModule("Permission") as PermissionModule?
        return module != null && module.getModulePermission("DIGISTATMOBILE", "PATIENT_VIDEO_VIEW") == null
    }

    /**
     * Maps the numeric MyPatientMode system option onto a PatientFilter target. It returns null
     * when the SystemOptions module or the option is missing, and isAllowedByFilter must not meet
     * that null while its priority check is active.
     */
    fun getMyPatientsMode(): BarcodeCallbackHandler? {
        val module = this.moduleRegistry!!.getModule("SystemOptions") as SystemOptionsModule?
        if (module == null) {
            Logger2.warn(TAG, "getMyPatientsMode: WARN: Cannot find module SystemOptions! Check modules xml configuration file")
            return null
        }
        val option = module.findSystemOption("DIGISTATMOBILE", "MyPatientMode")
        val value: String?
        if (option != null) {
            value = option.value
        } else {
            Logger2.warn(TAG, "getMyPatientsMode: WARN: MyPatientMode system option not loaded!")
            return null
        }
        // A value that does not parse leaves -1, which selects UNKNOWN below: "2" gives
        // DISCONNECTED, "3" gives ALL and "x" gives UNKNOWN.
        var mode = -1
        try {
            mode = Integer.parseInt(value)
        } catch (e: Exception) {
            Logger2.error("c", "convertToInt: ERROR! " + e.message)
            e.printStackTrace()
        }
        val handler = BarcodeCallbackHandler(0)
        handler.target = PatientFilter.UNKNOWN

        when(mode) {
            0 -> handler.target = PatientFilter.ONLY_MY_PATIENTS
            1-> handler.target = PatientFilter.UNASSIGNED
            2-> handler.target = PatientFilter.DISCONNECTED
            3-> handler.target = PatientFilter.ALL
            else  -> handler.target = PatientFilter.UNKNOWN
        }

        return handler
    }

    /**
     * Reports allowed from the MyPatient option (true only for "1", case ignored) and enabled from
     * the Domain module's pendingFlag; each stays false when its module or option is missing.
     * onDomainPatientsCompleted uses the result to decide whether to force My Patients mode, and
     * isAllowedByFilter uses it as its gate.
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
            val option = module.findSystemOption("DIGISTATMOBILE", "MyPatient")
            if (option != null && option.value.equals("1", ignoreCase = true)) {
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

    fun hasPatientVideoOverridePriority(): Boolean {
        val module = this.moduleRegistry!!.getModule("Permission") as PermissionModule?
        return module != null && module.getModulePermission("DIGISTATMOBILE", "PATIENT_VIDEO_OVERRIDE_PRIORITY") != null
    }

    /**
     * Passes a loaded list to every DGMBaseDomainModule in the public module list; other modules
     * are skipped.
     */
    final override fun onListLoaded(list: ArrayList<Any?>?) {
        val registry = this.moduleRegistry!!
        if (registry != null) {
            for (module in registry.modules) {
                if (module is DGMBaseDomainModule) {
                    module.onItemsLoaded(list)
                }
            }
        }
    }

    /**
     * Handles a finished interactive login. It makes the device available when the Domain module
     * says it is not, asks again for system options, and puts the session's abbreviation and
     * display name on the service notification. It then notifies every module and posts
     * LoginResultTask with code 3 to the main looper for the screen.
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
        // Requires a SystemOptions module; the !! throws without one.
        getSystemOptionsModule()!!.doAskSystemOptions()
        if (userModule != null) {
            val domainInfo = userModule.session
            if (domainInfo != null) {
                val notificationHelper = alarmNotifier!!
                notificationHelper.primaryMessage = domainInfo.abbrev
                notificationHelper.secondaryMessage = domainInfo.displayName
                notificationHelper.showDefaultServiceNotification()
            } else {
                val notificationHelper = alarmNotifier!!
                notificationHelper.secondaryMessage = null
                notificationHelper.primaryMessage = null
            }
        }
        // A non-null errorInfo must be a ServerError, or the cast throws.
        val serverError = errorInfo as ServerError?
        moduleRegistry!!.forEachModule(CallbackDispatcher(15, serverError))
        Handler(Looper.getMainLooper()).post(LoginResultTask(this, serverError, 3))
    }

    /**
     * Only logs and posts DisconnectTask with code 0 to the main looper; onDisconnected uses code
     * 1 for the same task class.
     */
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
        Handler(Looper.getMainLooper()).post(DisconnectTask(this, errorInfo, 0))
    }

    /**
     * Handles an invalidated domain: the screen is told, then the domain is requested again.
     * Unlike switchAvailability, the request carries the current availability unchanged, and a
     * clinical event records whether availability is on or off.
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
            DGMClinicalLogHelper.sendClinicalEvent(
                module,
                if (module.available) DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_ON else DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_OFF,
                ""
            )
        }
    }

    /**
     * Runs DomainUpdateTask with code 0 on the main executor; onUpdateUserUniteAssignmentsReceived
     * uses code 1. A non-null map must be a LinkedHashMap, or the cast throws.
     */
    final override fun onUserUniteAssignmentsReceived(map: Map<*, *>?) {
        Logger2.verbose("DGMService", "onUserUniteAssignmentsReceived")
        ContextCompat.getMainExecutor(applicationContext!!)
            .execute(DomainUpdateTask(this, map as LinkedHashMap<*, *>?, 0))
    }

    /**
     * Handles one of the service's custom messages. The wake lock is released here,
     * except for reconnect and first launch, which hand it to their worker thread.
     */
    fun handleMessage(wl: PowerManager.WakeLock, msg: String) {
        // Message names are matched ignoring case, and each branch below handles its own release
        // of the wake lock.
        if (msg.equals("reconnect", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: RECONNECTMSG")
            // run reconnect on a thread of its own
            val thread = LockedThread(wl, "ReconnectThread")
            thread.start()
            val looper = thread.getLooper()
            // Both thread paths post SessionInitTask onto the new thread's looper, told apart by
            // the last argument: 0 for reconnect and 1 for first launch.
            Handler(looper).post(SessionInitTask(this, looper, 0))
        }
        else if (msg.equals("firstlaunch", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: FIRSTLAUNCH")
            // run first launch on a separate thread
            val thread = LockedThread(wl, "FirstLaunchThread")
            thread.start()
            val looper = thread.getLooper()
            Handler(looper).post(SessionInitTask(this, looper, 1))
        }
        else if (msg.equals("check-service", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: check-service")
            // Signals are sampled on every check, even when the socket is down and the keep-alive
            // is skipped.
            checkNetworkSignals()

            if ((connectionManager != null) && connectionManager!!.isPoolConnected()) {
                Logger2.verbose("DGMService", "doKeepAliveRequest")
                val keepAliveModule = moduleRegistry!!.getModule("KeepAlive") as KeepAliveModule?
                if (keepAliveModule != null) {
                    // The service registers itself as the KeepAlive module's listener before each
                    // request.
                    keepAliveModule.listener = this
                    // The keep-alive request is a DomainMessage of kind 2; changeMyBedStatusAll
                    // builds the same class with kinds 0 and 1.
                    sendMessageAsync(DomainMessage(2).toXml())

                    // check the orders of each BCMA module for status updates; a copy, as a
                    // disconnect on the socket thread unsubscribes them meanwhile
                    for (bcmaModule in ArrayList(keepAliveModule.subscriptions) as ArrayList<BMModule>) {
                        // lastUpdateTime is the epoch second of this module's next order check. A
                        // due check first pushes it 600 seconds ahead, then pulls it back to the
                        // earliest pending start, ready or due time of any unchanged order.
                        // Example: with now 1000, lastUpdateTime 990 and one order of ordinal 1
                        // with startTime 1200 and readyTime 1800, nothing changes and the next
                        // check moves to 1200.
                        val tag = bcmaModule.TAG
                        try {
                            if (bcmaModule.lastUpdateTime <= Clock.nowSeconds()) {
                                Logger2.verbose(tag, String.format("checkForOrdersUpdate: running order update"))
                                bcmaModule.lastUpdateTime += 600
                                val patientIdUpdatedOrdersMap_: HashMap<String, ArrayList<ParamBinding>> = HashMap<String, ArrayList<ParamBinding>>()
                                val itr = bcmaModule.patients.iterator()
                                val nowSeconds = Clock.nowSeconds()
                                var needGetUpdatedOrdersRQ_ = false
                                // Both loops stop once an overdue order asks for a full reload.
                                // Status changes already made stay on the order objects, but no
                                // per-patient update is reported; only GetOrders_RQ is sent.
                                while (itr.hasNext() && !needGetUpdatedOrdersRQ_) {
                                    val transferQueue = itr.next()
                                    val orders = transferQueue.allTransfers
                                    if (orders.isNotEmpty()) {
                                        val updatedOrdersArray = ArrayList<ParamBinding>()
                                        val o_itr = orders.iterator()
                                        while (o_itr.hasNext() && !needGetUpdatedOrdersRQ_) {
                                            val order = o_itr.next()
                                            // Ordinal 1 becomes READY once its start time has
                                            // passed, or EXPIRED when only its ready time has.
                                            // Ordinals 2 and 9 change once the ready time passes.
                                            // Ordinal 6 keeps its status but triggers the full
                                            // reload when overdue. Example: ordinal 1 with now
                                            // 1000, startTime 1200 and readyTime 900 becomes
                                            // EXPIRED.
                                            var orderStatusToUpdate = false
                                            // switch on the ordinal of the current order status
                                            when (order.status.ordinal) {
                                                1 -> {
                                                    if (order.startTime < nowSeconds) {
                                                        Logger2.verbose(tag, String.format("checkForOrdersUpdate: update order status to READY: id - %s", order.orderId))
                                                        order.status = OrderStatus.READY
                                                        orderStatusToUpdate = true
                                                    } else if (order.readyTime < nowSeconds) {
                                                        Logger2.verbose(tag, String.format("checkForOrdersUpdate: update order status to EXPIRED: id - %s", order.orderId))
                                                        order.status = OrderStatus.EXPIRED
                                                        orderStatusToUpdate = true
                                                    }
                                                }
                                                2 -> {
                                                    if (order.readyTime < nowSeconds) {
                                                        Logger2.verbose(tag, String.format("checkForOrdersUpdate: update order status to EXPIRED: id - %s", order.orderId))
                                                        order.status = OrderStatus.EXPIRED
                                                        orderStatusToUpdate = true
                                                    }
                                                }
                                                6 -> {
                                                    val dueTime = order.dueTime
                                                    if (dueTime != null && dueTime < nowSeconds) {
                                                        // order is overdue - request full orders update
                                                        needGetUpdatedOrdersRQ_ = true
                                                    }
                                                }
                                                9 -> {
                                                    if (order.readyTime < nowSeconds) {
                                                        Logger2.verbose(tag, String.format("checkForOrdersUpdate: update order status to RUNNING_EXPIRED: id - %s", order.orderId))
                                                        order.status = OrderStatus.RUNNING_EXPIRED_UPDATE
                                                        orderStatusToUpdate = true
                                                    }
                                                }
                                                else -> {}
                                            }
                                            if (orderStatusToUpdate) {
                                                // Each changed order is reported by its id with its
                                                // new status.
                                                updatedOrdersArray.add(ParamBinding().apply { key = order.orderId; descriptor = order.status })
                                            } else {
                                                // move the next check up to the earliest pending time
                                                when (order.status.ordinal) {
                                                    1 -> {
                                                        if (bcmaModule.lastUpdateTime > order.startTime) {
                                                            bcmaModule.lastUpdateTime = order.startTime
                                                        }
                                                        if (bcmaModule.lastUpdateTime > order.readyTime) {
                                                            bcmaModule.lastUpdateTime = order.readyTime
                                                        }
                                                    }
                                                    2 -> if (bcmaModule.lastUpdateTime > order.readyTime) {
                                                        bcmaModule.lastUpdateTime = order.readyTime
                                                    }
                                                    6 -> {
                                                        val dueTime = order.dueTime
                                                        if ((dueTime != null) && (dueTime < bcmaModule.lastUpdateTime)) {
                                                            bcmaModule.lastUpdateTime = dueTime
                                                        }
                                                    }
                                                    9 -> if (bcmaModule.lastUpdateTime > order.readyTime) {
                                                        bcmaModule.lastUpdateTime = order.readyTime
                                                    }
                                                    else -> {}
                                                }
                                            }
                                        }
                                        // A patient's changed orders are recorded only when no
                                        // full reload was triggered, and refreshCategories runs on
                                        // its queue before they are recorded.
                                        if (!needGetUpdatedOrdersRQ_ && updatedOrdersArray.size > 0) {
                                            transferQueue.refreshCategories()
                                            patientIdUpdatedOrdersMap_[transferQueue.patientId] = updatedOrdersArray
                                        }
                                    }
                                }
                                if (needGetUpdatedOrdersRQ_) {
                                    (bcmaModule.serviceHolder!!.holder as DGMService).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>BCMA</SourceModule><DestinationModule>BCMAManager</DestinationModule><Command>GetOrders_RQ</Command><Body /></MobileMessage>")
                                } else {
                                    // The screen, alarm calculation and alarm playback are touched
                                    // only when at least one order changed.
                                    if (!patientIdUpdatedOrdersMap_.isEmpty()) {
                                        val activity = bcmaModule.activity
                                        if (activity != null) {
                                            activity.notifyOrdersStatusUpdate(patientIdUpdatedOrdersMap_)
                                        }
                                        bcmaModule.calculateAlarms()
                                        bcmaModule.playNextAlarm()
                                    }
                                }
                                // lastUpdateTime is in seconds, so it is multiplied by 1000 for
                                // the date helper.
                                Logger2.verbose(tag, String.format("checkForOrdersUpdate: next run at %s",
                                    DateUtils2.shiftToZone(bcmaModule.lastUpdateTime * 1000, TimeZone.getDefault())))
                            }
                        }
                        catch (e: Exception) {
                            // Caught per module, so one failing module does not stop the remaining
                            // modules from being checked.
                            LogFormatter.logFormatted("checkForOrdersUpdate: ERR %s", 1, tag, e.message)
                        }
                    }
                }
                // Shows the demo notice, throttled inside to once every 30 seconds.
                checkDemoNotification()
                val alarmFilterModule = moduleRegistry!!.getModule("AlarmFilter") as AlarmFilterModule?
                if (alarmFilterModule != null) {
                    // Each bed filter's active flag is recomputed. Subscribers, which must be
                    // SCMModule instances, are told only about filters whose flag changed.
                    for (item in alarmFilterModule.filtersByBed.values) {
                        val bed = item as AlarmEvent
                        if (bed.active != AlarmFilterModule.isFilterActive(bed)) {
                            bed.active = AlarmFilterModule.isFilterActive(bed)
                            for (listener in alarmFilterModule.subscriptions) {
                                (listener as SCMModule).onAlarmFilterResult(bed, null)
                            }
                        }
                    }
                }
                // Reconnects the external client when it has dropped and its configuration is not
                // loaded yet; a missing client is created first.
                if (authPending) {
                    val holder = mdaClientHolder!!
                    if (!(holder.delegate as IMdaClient).isConnected() && !holder.configLoaded) {
                        if ((holder.delegate as IMdaClient?) == null) {
                            holder.delegate = MdaSdk.createClient(holder.holder as Context)
                        }
                        (holder.delegate as IMdaClient).connect(FenneliaCallbackDispatcher(23, holder))
                    }
                }

                // check whether no data has been received from the server for 30 seconds
                val manager = connectionManager!!
                Logger2.verbose("c", String.format(Locale.getDefault(), "isNoDataReceivedOverThreshold: threshold=%d", 30000))
                var noDataOverThreshold = false
                val pool = manager.pool
                // The no-data test runs only when the pool has connections, the active one is
                // connected and something has been received before (lastReceivedTime > 0).
                // Otherwise the flag stays false.
                if (pool != null && !pool.connections.isEmpty()) {
                    val client = pool.activeConnection?.connection
                    if (client != null && client.isReady() && client.getDuration() > 0L) {
                        // The value from getDuration is used as the epoch second of the last
                        // received data. With now 1000 and a value of 968, the gap is 32000 ms,
                        // which reaches the 30000 ms threshold, so a soft reconnect follows.
                        val diff = (DateUtils2.nowEpochSeconds() - client.getDuration()) * 1000L
                        noDataOverThreshold = diff >= 30000
                        Logger2.verbose("c", String.format(Locale.getDefault(),
                            "isNoDataReceivedOverThreshold: ret=%s, diff=%d, lastTime=%d", noDataOverThreshold, diff,
                            client.getDuration()))
                    } else {
                        Logger2.debug("c", "isNoDataReceivedOverThreshold: client connected ? " + (client != null && client.isReady()))
                    }
                } else {
                    Logger2.warn("c", "isNoDataReceivedOverThreshold: WARN: clientThread is null!")
                }
                if (noDataOverThreshold) {
                    Logger2.debug("DGMService", "isNoDataReceivedOverThreshold: returned true")
                    // queue is not empty, but nothing coming in - do soft reconnect
                    disconnectFromDASServer()
                    scheduleReconnectDefault() // attempt to reconnect
                }
            }
            else {
                Logger2.warn("DGMService", "handleMessage: WARN: keep alive skipped because not connected")
            }

            // schedule the next check-service message
            CheckServiceScheduler.getInstance(this).scheduleTask()
            // The lock is reference-counted and releasing one that is not held throws, hence the
            // isHeld check.
            if (wl.isHeld) {
                wl.release()
            }
        }
        else if (msg.equals("update-widgets", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: update-widgets")
            // Redraws every widget through the module registry.
            moduleRegistry!!.updateAllWidgets()
            if (wl.isHeld) {
                wl.release()
            }
        }
        else if (msg.equals("com.ralvenex.unitecommonservicesapp.user_logIn", ignoreCase = true)) {
            // this broadcast is sent when Unite app logs in an Unite user
            Logger2.debug("DGMService", "handleMessage: unite login")
            // The login and logout broadcasts both just ask the dispatcher to send the current
            // user again; without a dispatcher only the lock is released.
            val helper = connectivityHelper
            if (helper != null) {
                helper.loadCurrentUser() // resend current user
            }
            if (wl.isHeld) {
                wl.release()
            }
        }
        else if (msg.equals("com.ralvenex.unitecommonservicesapp.user_logged_out", ignoreCase = true)) {
            // this broadcast is sent when Unite app logs out an Unite user
            Logger2.debug("DGMService", "handleMessage: unite logout")
            val helper = connectivityHelper
            if (helper != null) {
                helper.loadCurrentUser() // resend current user
            }
            if (wl.isHeld) {
                wl.release()
            }
        }
        else if (msg.equals("com.dorsaza.app.digistatmobile.dgm_connect_status_swipe", ignoreCase = true)) {
            // From API 33 users can swipe away a foreground service notification, so the swipe is
            // answered by posting it again: the normal notification when the domain is available
            // and the socket connected, the status variant otherwise. Older versions only release
            // the lock.
            Logger2.debug("DGMService", "handleMessage: main notify swipe")

            // update main notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (isDomainAvailable() && isConnected()) {
                    alarmNotifier!!.showDefaultServiceNotification()
                }
                else {
                    alarmNotifier!!.refreshServiceNotification()
                }
            }
            if (wl.isHeld) {
                wl.release()
            }
        }
        else {
            Logger2.debug("DGMService", "handleMessage: UNKNOWNMSG '$msg'")
            wl.release()
        }
    }

    /**
     * True only when none of the three external login modes (hasUniteEnabled, hasZenvovoEnabled,
     * hasModeThree) is selected.
     */
    fun isIdle(): Boolean {
        return !hasUniteEnabled() && !hasZenvovoEnabled() && !hasModeThree()
    }

    /**
     * Ends each load of the beds' patients. The first error-free call after a connection completes
     * the bootstrap: modules are told, product flags are saved, My Patients mode may be forced,
     * docking and alarm subscriptions start, the server is told, and one external login mode is
     * wired up. Later calls only reload the domain. A failed bootstrap still runs the module
     * callbacks, the availability fix, the login wiring and the background re-login.
     */
    override fun onDomainPatientsCompleted(error: ServerError?) {
        val isBootstrapCompleted: Boolean = this.bootstrapCompleted
        val hasUniteEnabled: Boolean = this.hasUniteEnabled()
        val hasZenvovoEnabled: Boolean = this.hasZenvovoEnabled()

        Logger2.info(
            "DGMService",
            "onDomainPatientsCompleted: error=" + error + ", isBootstrapCompleted=" + isBootstrapCompleted + ", hasUniteEnabled=" + hasUniteEnabled + ", hasZenvovoEnabled=" + hasZenvovoEnabled
        )
        // A completion with no error starts the session that the screens wait for; a disconnect
        // ends it again.
        if (error == null) {
            this.anonymousRequestStarted = true
        }
        (this.domainListener as DomainCallbacks?)?.onDomainPatientsCompleted(error)
        // The screen has already heard about the completion; only then does the bootstrap or
        // reload path run.
        if (this.bootstrapCompleted) {
            onDomainReloaded(error)
        } else {
            Logger2.info("DGMService", "onBootstrapCompleted: error=" + error)

            // Measured from the authorization request that onConnected sent.
            EventRecorder.recordEvent(
                Event(EventType.SERVICE)
                    .addTag(Tag.EVENT, "BOOTSTRAP")
                    .addMeasure(
                        "DURATION",
                        (System.currentTimeMillis() - this.bootstrapStartedAt).toLong()
                    )
            )

            val moduleManager: ModuleManager = this.moduleRegistry!!

            // Internal modules are walked while holding a lock on their list; the public module
            // list is walked without one.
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
            // Only modules with a pending command count, and only bits 1 and 2 of their order are
            // kept. Pending modules with orders 1 and 6 give flags 3, and a lone order of 4 gives
            // 0.
            for (moduleBase: ModuleBase? in moduleManager.modules as ArrayList<ModuleBase?>) {
                if (moduleBase!!.isCommandPending()) {
                    val order = moduleBase.order
                    if ((order and 1) != 0) {
                        productFlags = productFlags or 1
                    }
                    if ((order and 2) != 0) {
                        productFlags = productFlags or 2
                    }
                }
            }

            val attachedServiceTest = moduleManager.holder as DGMService?

            if (attachedServiceTest != null) {
                // The flags go into the settings object first, then are persisted under
                // "QuareriaProduct". apply() writes asynchronously.
                QuareriaSettings.getInstance(attachedServiceTest.applicationContext).quareriaProduct = productFlags

                val prefs = QuareriaSettings.getInstance((moduleManager.holder as DGMService).applicationContext)
                val editor: SharedPreferences.Editor = prefs.prefs.edit()
                editor.putInt("QuareriaProduct", prefs.quareriaProduct)
                editor.apply()
            }

            // Only a successful bootstrap marks completion, so after a failure the next completion
            // runs the bootstrap steps again.
            if (error == null) {
                this.bootstrapCompleted = true
                this.bootstrapStartedAt = -1L
                this.anonymousPermissionsTime = -1L
                setDisconnectMuteMode(false)
                // Reports reliability to the modules from the Communication module's current alarm
                // maps.
                sendReliabilityInfo()

                // Cancelling before scheduling restarts the check-service interval from now.
                CheckServiceScheduler.getInstance(this).cancelTask();
                CheckServiceScheduler.getInstance(this).scheduleTask();

                // Force My Patients mode when it is not yet enabled and allowed
                val mypatients = this.getMyPatientOptionStatus()
                Logger2.info("DGMService", "_force_my_patients_mode: ret=" + mypatients)

                // Runs when My Patients is not both enabled and allowed. When the MyPatient option
                // is present and non-empty, it is set to "1" and SetMyBedsStatus is sent.
                // Otherwise only the Domain module's pendingFlag is set, after a new MyPatient
                // entry of "1" has been stored if the option was missing.
                run forceMyPatientsMode@{
                    if (!mypatients.enabled || !mypatients.allowed) {
                        Logger2.info("DGMService", "_force_my_patients_mode: forcing mypatients mode");

                        // Set mypatients mode system option
                        mypatients.enabled = true
                        mypatients.allowed = true

                        val configModule =
                            this.moduleRegistry!!.getModule("SystemOptions") as SystemOptionsModule?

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
                                if (!CommonUtils.isNullOrEmpty(property.value)) {
                                    property.value = "1"

                                    // Next, sends my patients command to backend
                                    Logger2.info("DGMService", "doSetMyPatientsMode");
                                    val domainModule = this.moduleRegistry!!.getModule("Domain") as DomainModule;
                                    val deviceId = this.deviceId

                                    domainModule.pendingFlag = true;
                                    this.sendMessage(
                                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>SetMyBedsStatus_RQ</Command><Body><SetMyBedsStatus><DeviceID><![CDATA[" +
                                        deviceId +
                                        "]]></DeviceID>\n<IsMyBedsEnabled>true</IsMyBedsEnabled>\n</SetMyBedsStatus></Body></MobileMessage>"
                                    )
                                    return@forceMyPatientsMode
                                }
                            } else {
                                Logger2.warn(
                                    "DGMService",
                                    "setMyPatientsModeSystemOption: WARN: 'MyPatient' system option not loaded!"
                                );
                                val sysOpt = PropertyEntry(
                                    "0",
                                    "DIGISTATMOBILE",
                                    "MyPatient",
                                    "1",
                                    ""
                                )

                                configModule.updateSystemOption(sysOpt.module, sysOpt, false)
                            }
                        }

                        val domainModule = this.moduleRegistry!!.getModule("Domain") as DomainModule?;
                        domainModule?.pendingFlag = true;
                    }
                }

                // Posts StatusEventTask with code 1 to the main looper.
                val statusTask = StatusEventTask(this, 1)
                Handler(Looper.getMainLooper()).post(statusTask)

                val monitor = this.dockMonitor!!
                // Docking applies only when enabled. The docked state is refreshed, and the
                // DOCK_EVENT receiver is registered once; the null check keeps a second
                // registration out.
                if (monitor.enabled) {
                    val docked = monitor.refreshDockedStatus()
                    if (docked != monitor.docked) {
                        monitor.setDockingMode(docked)
                    }

                    if (monitor.holder as DGMService? != null && monitor.dockReceiver == null) {
                        val dgmDockReceiver = DGMDockReceiver(monitor)
                        monitor.dockReceiver = dgmDockReceiver
                        (monitor.holder as DGMService).registerReceiver(
                            dgmDockReceiver,
                            IntentFilter("android.intent.action.DOCK_EVENT")
                        )
                    }
                }
                // The Communication module is given onServiceUnbound before it subscribes this
                // service to alarm events.
                val commModule = this.moduleRegistry!!.getModule("Communication") as CommunicationModule?
                commModule?.onServiceUnbound(this)
                commModule?.subscribeToAlarmEvents(this)
                // The bootstrap notice goes to the server only when an Auth module is configured.
                if (this.moduleRegistry!!.getModule("Auth") as AuthModule? != null) {
                    Logger2.info("DGMService", "Send command notifyBootstrapCompleted")
                    this.sendMessage(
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
            // the Domain module exists and reports unavailable, so the request sends the inverse
            // of its current value, "true".
            if (!this.isDomainAvailable()) {
                Logger2.info("DGMService", "doForceAvailability")
                val domainModule = this.moduleRegistry!!.getModule("Domain") as DomainModule?

                if (domainModule != null) {
                    val available = domainModule.available
                    this.sendMessage(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>SetAvailability_RQ</Command><Body><DeviceAvailability><IsAvailable>" + (if (!available) "true" else "false") + "</IsAvailable>\n</DeviceAvailability></Body></MobileMessage>"
                    )
                }
            }

            // The custom colour flag is set from the standalone setting after every completion,
            // while onStartCommand set it from the theme setting.
            val controller = this.alarmSettings!!

            val standalone = QuareriaSettings.getInstance(this.getApplicationContext()).standalone
            Logger2.info("b", "setDUHMode: $standalone")

            controller.customColorDisabled = standalone
            this.alarmSettings!!.customColorDisabled = QuareriaSettings.getInstance(this.getApplicationContext()).standalone

            // SH4 devices get unite auth state through a broadcast receiver. Other devices use a
            // DgmDispatcher.
            if (DeviceUtils.isSh4ProductDevice()) {
                if (this.hasUniteEnabled()) {
                    val receiver = AuthStateReceiver(this)
                    this.authStateReceiver = receiver
                    // The broadcast permission limits senders to apps that hold MODIFY_AUTH_STATE.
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
                        // Unregistering a receiver that was never registered throws
                        // IllegalArgumentException, which is ignored. The listener reference is
                        // cleared only after a successful unregister, but the field is nulled
                        // either way.
                        try {
                            this.unregisterReceiver(receiver)
                            receiver.listenerRef.clear()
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
                    isServiceStarting = true
                    val applicationContext = this.applicationContext
                    // Dispatcher holding the application context and this service;
                    // requestAuthentication and the login broadcasts ask it for the current user.
                    val binding = DgmDispatcher(25, false)
                    binding.first = applicationContext
                    binding.second = this
                    this.connectivityHelper = binding
                } else {
                    isServiceStarting = false
                    val binding = this.connectivityHelper
                    if (binding != null) {
                        binding.first = null
                        binding.second = null
                        this.connectivityHelper = null
                    }
                }

                if (isServiceStarting) {
                } else {
                    if (this.hasZenvovoEnabled()) {
                        authPending = true
                        val applicationContext = this.applicationContext
                        // The client is created the first time it is needed and connected at once,
                        // with the holder as callback target.
                        val connector = EvveTia()
                        connector.holder = applicationContext
                        connector.cutOutRect = this
                        connector.configLoaded = false
                        if (connector.delegate as IMdaClient? == null) {
                            connector.delegate = MdaSdk.createClient(applicationContext)
                        }
                        (connector.delegate as IMdaClient).connect(FenneliaCallbackDispatcher(23, connector))
                        this.mdaClientHolder = connector
                    } else {
                        authPending = false
                        val binding = this.connectivityHelper
                        if (binding != null) {
                            binding.first = null
                            binding.second = null
                            this.connectivityHelper = null
                        }
                    }

                    if (isServiceStarting || authPending) {
                    } else {
                        if (this.hasModeThree()) {
                            availabilityPending = true
                            this.applicationContext
                            val userModule = this.moduleRegistry!!.getModule("User") as UserModule?
                            val dispatcher = TaskDispatcher(23, false)
                            // Keeps this service as primary and the User module as secondary;
                            // requestAuthentication reads the stored login from the secondary to
                            // retry an OIDC login.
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

            // Automatic re-login after a reconnect, allowed only while a session exists. The
            // session must have started within reconnectTimeout seconds: with 60 the limit is
            // 60000 ms, so a session started 45 seconds ago (diff 45000) qualifies.
            if (this.isBackgroundModeAllowed()) {
                val userModule = this.moduleRegistry!!.getModule("User") as UserModule?

                if (userModule != null) {
                    val timeoutMs = userModule.reconnectTimeout * 1000L
                    var shouldReconnect = false
                    var diff: Long = -1L
                    if (!userModule.hasSession()) {
                    } else {
                        diff = System.currentTimeMillis() - userModule.session!!.startTime
                        shouldReconnect = diff <= timeoutMs
                    }

                    Logger2.info(
                        "UserModule", String.format(
                            Locale.getDefault(),
                            "shouldReconnect: hasUser=%s, ret=%s, timeout=%d, diff=%d",
                            userModule.hasSession(),
                            shouldReconnect,
                            timeoutMs,
                            diff
                        )
                    )

                    if (shouldReconnect) {
                        Logger2.info("DGMService", "onDomainPatientsCompleted: should reconnect..")
                        if (userModule.defaultUsername != null && !userModule.defaultUsername.isEmpty()) {
                            Logger2.info("UserModule", "startAutomaticLogin: user=" + userModule.defaultUsername)
                        } else if (userModule.badgeId == null || userModule.badgeId.isEmpty()) {
                            Logger2.info("UserModule", "startAutomaticLogin: no user identifie!")
                        } else {
                            Logger2.info("UserModule", "startAutomaticLogin: badgeid=" + userModule.badgeId)
                        }
                        // Set before the message is built, so it becomes true even when no login
                        // message can be formed.
                        userModule.awaitingLogin = true
                        // A message is built only when a username or badge id is known and a
                        // userLabel or last badge id is too. Preference order: username with
                        // userLabel, then badgeId with lastBadgeId, then username with
                        // lastBadgeId. Example: username set, userLabel and badgeId empty,
                        // lastBadgeId set gives the third form.
                        val message = if (userModule.defaultUsername != null && userModule.defaultUsername.isNotEmpty() || userModule.badgeId != null && userModule.badgeId.isNotEmpty()) (if (userModule.userLabel != null && userModule.userLabel.isNotEmpty() || userModule.lastBadgeId != null && userModule.lastBadgeId.isNotEmpty()) (if (userModule.userLabel != null && userModule.userLabel.isNotEmpty()) LoginMessage(
                            userModule.defaultUsername,
                            userModule.userLabel
                        ) else (if (userModule.badgeId != null && userModule.badgeId.isNotEmpty()) LoginMessage(
                            userModule.badgeId,
                            userModule.lastBadgeId,
                            true
                        ) else LoginMessage(
                            userModule.defaultUsername,
                            userModule.lastBadgeId,
                            false
                        ))) else null) else null
                        if (message != null) {
                            this.sendMessage(message.toXml())
                        }
                    }
                }
            }
        }

        // Runs after both bootstrap and reload. When AutoEnableMyPatients is "1" or userRightsMode
        // is 1, changeMyBedStatusAll(true) is sent.
        if (error == null) {
            if (AppPreferences.getInstance(this).getAutoEnableMyPatients() == "1" || QuareriaSettings.getInstance(this).userRightsMode == 1) {
                this.changeMyBedStatusAll(true)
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
     * Updates the battery notification with the last level, posts StatusEventTask with code 4 and
     * records the level and charging state. handleSystemOptions also calls it when a new limit
     * sits above the last level.
     */
    override fun onBatteryLow() {
        Logger2.debug("DGMService", "onBatteryLow")
        val helper = this.alarmNotifier!!
        val level = DGMBatteryReceiver.lastLevel
        helper.formatBatteryMessage(level)
        this.alarmNotifier!!.createBatteryNotification(level)
        val statusTask = StatusEventTask(this, 4)
        Handler(Looper.getMainLooper()).post(statusTask)

        val batteryLevel = DGMBatteryReceiver.lastLevel
        val charging = DGMBatteryReceiver.charging
        EventRecorder.recordEvent(LevelStatusEvent(batteryLevel, charging))
    }

    fun hasModeThree(): Boolean {
        return QuareriaSettings.getInstance(this).authenticationMode == 3
    }

    /**
     * Called by checkNetworkSignals when the wifi level climbs back above SignalLimit. The
     * poor-network notification is cleared, but the screen is told only when mobile data is off,
     * matching onStart2, which warns only in that case.
     */
    override fun onFinished() {
        val mobileConnected = TaskDispatcher.isMobileDataConnected(this)
        Logger2.info(
            "DGMService",
            String.format(
                Locale.getDefault(),
                "onWifiSignalStrong: current signal: %d, isConnectedMobile: %s",
                this.wifiPowerLevel,
                mobileConnected
            )
        )
        this.alarmNotifier!!.clearPoorNetworkNotification()
        if (!mobileConnected) {
            Handler(Looper.getMainLooper()).post(StatusEventTask(this, 3))
        }
    }

    /**
     * Mode -1 means no mode is configured and falls back to isLocalLoginOnly; any other mode
     * except 0, 2 and 3 counts. Examples: 1 gives true, 2 gives false, and -1 with local login
     * only gives false.
     */
    fun hasUniteEnabled(): Boolean {
        val settings = QuareriaSettings.getInstance(this)
        val mode = settings.authenticationMode
        return if (mode == -1) !settings.isLocalLoginOnly() else {
            mode != 0 && mode != 2 && mode != 3
        }
    }

    /**
     * Forwards to the screen only; nothing is stored.
     */
    override fun onBedSelected(bed: BedInfo?) {
        Logger2.info("DGMService", "onDomainBedUpdatedCompleted: objBed=" + bed + ", error=null")
        (this.domainListener as DomainCallbacks?)?.onBedSelected(bed)
    }

    /**
     * True while the User module holds the session of a logged-in user.
     */
    val isUserLoggedIn: Boolean
        get() = (moduleRegistry?.getModule("User") as UserModule?)?.session != null

    /**
     * Whether a bootstrap after a reconnect may log the last user in again by itself, in the
     * background: only while the User module still holds that user's session.
     */
    fun isBackgroundModeAllowed(): Boolean = isUserLoggedIn

    /**
     * Forgets the logged-in user, as a completed logout does.
     */
    fun resetSession() {
        val moduleUser = moduleRegistry?.getModule("User") as UserModule?
        moduleUser?.session = null
    }

    /**
     * A missing Domain module counts as available, so the callers that fix availability do nothing
     * without one.
     */
    fun isDomainAvailable(): Boolean {
        val module = this.moduleRegistry!!.getModule("Domain") as DomainModule?
        return module?.available ?: true
    }

    /**
     * Called by checkNetworkSignals with the new wifi level, from 0 to 99. It stores the level and
     * posts SignalChangeTask with code 0; onBatteryRegular uses that task class with code 1.
     */
    override fun onProgress(level: Int) {
        Logger2.info(
            "DGMService",
            String.format(Locale.getDefault(), "onWifiSignalChange: intWifiPowerLevel=%d", level)
        )
        this.wifiPowerLevel = level
        val signalChangeTask = SignalChangeTask(this, level, 0)
        Handler(Looper.getMainLooper()).post(signalChangeTask)
    }

    fun isBootstrapCompleted(): Boolean {
        return this.bootstrapCompleted
    }

    /**
     * True only when a manager exists and its pool reports connected.
     */
    fun isConnected(): Boolean {
        val manager = this.connectionManager
        return manager != null && manager.isPoolConnected()
    }

    /**
     * Patient data is hidden only when PrivacyMode is non-zero and the Permission module lacks
     * PATIENT_DATA_VIEW. Examples: PrivacyMode 0 gives false, 1 with that permission missing gives
     * true, and 1 without a Permission module gives false.
     */
    fun isAnonymized(): Boolean {
        val publicMode = ((AppPreferences.getInstance(this).holder as SharedPreferences).getInt("PrivacyMode", 0) != 0)
        if (!publicMode) {
            return false
        } else {
            val permModule = this.moduleRegistry!!.getModule("Permission") as PermissionModule?

            return permModule != null && permModule.getModulePermission(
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

    /**
     * Posts BooleanStatusTask with code 1; the charge status uses code 0 and the DIS label flag
     * code 2.
     */
    fun onAnonymizeStatusChange(anonymized: Boolean) {
        Logger2.info("DGMService", "onAnonymizeStatusChange: status=$anonymized")
        val booleanStatusTask = BooleanStatusTask(this, anonymized, 1)
        Handler(Looper.getMainLooper()).post(booleanStatusTask)
    }

    /**
     * Patient search results go only to the screen; with none attached they are logged and
     * dropped.
     */
    override fun onFilteredList(list: ArrayList<*>?, error: ServerError?) {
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
     * After anonymous permissions arrive, asks for system options with an XmlMessage of kind 4
     * that lists the identifier of every module. Nothing is sent without a SystemOptions module or
     * when that module has no service holder. The time stamp is written only before the bootstrap
     * completes.
     */
    override fun onAnonymousPermissions(error: ServerError?) {
        var requestMessage: XmlMessage? = null
        Logger2.info("DGMService", "onAnonymousPermissions: , error=$error")

        Logger2.info("DGMService", "doAskSystemOptions")

        val systemOptionModule: ModuleBase? = this.getSystemOptionsModule()

        if (systemOptionModule != null) {
            if (systemOptionModule.serviceHolder == null) {
                requestMessage = null
            } else {
                requestMessage = XmlMessage(4)
                requestMessage.items = ArrayList<Any>()

                // The list covers every registered module, not only those with pending commands.
                for (moduleBase: ModuleBase? in systemOptionModule.serviceHolder!!.modules as ArrayList<ModuleBase?>) {
                    requestMessage.items.add(moduleBase!!.identifier.toString())
                }
            }

            if (requestMessage != null) {
                if (!this.bootstrapCompleted) {
                    this.anonymousPermissionsTime = System.currentTimeMillis()
                }

                this.sendMessage(requestMessage.toXml())
            }
        }
    }

    /**
     * Counterpart of onBatteryLow, also reached from handleSystemOptions. It clears the battery
     * notification, posts SignalChangeTask with code 1 and the charge value, and records the
     * level. Unlike onBatteryLow, it only logs when the notification helper is missing.
     */
    override fun onBatteryRegular(value: Int) {
        Logger2.info("DGMService", "onBatteryRegular: chargeValue=$value")
        val helper = this.alarmNotifier
        if (helper == null) {
            Logger2.debug("DGMService", "onBatteryRegular: NotificationManager is null or notification_id not valued")
        } else {
            helper.formatBatteryMessage(DGMBatteryReceiver.lastLevel)
            this.alarmNotifier!!.clearBatteryNotification()

            val signalChangeTask = SignalChangeTask(this, value, 1)
            Handler(Looper.getMainLooper()).post(signalChangeTask)

            val batteryLevel = DGMBatteryReceiver.lastLevel
            val charging = DGMBatteryReceiver.charging

            EventRecorder.recordEvent(LevelStatusEvent(batteryLevel, charging))
        }
    }

    /**
     * Same steps as onLoginCompleted minus the availability fix: system options are requested, the
     * notification shows the session, modules are told through DelegatingCallback, and
     * LoginResultTask is posted with code 2.
     */
    override fun onAutomaticLoginCompleted(error: ServerError?) {
        val fmt = "onAutomaticLoginCompleted: error=%s, listener=%s"
        // The listener's class name for the log, or the null activity itself.
        val listener = this.activity?.javaClass?.simpleName ?: this.activity

        Logger2.info("DGMService", String.format(fmt, error, listener))
        this.getSystemOptionsModule()!!.doAskSystemOptions()

        val module = this.moduleRegistry!!.getModule("User") as UserModule?

        if (module != null) {
            val user = module.session
            if (user != null) {
                val helper = this.alarmNotifier!!
                helper.primaryMessage = user.abbrev
                helper.secondaryMessage = user.displayName
                helper.showDefaultServiceNotification()
            } else {
                val helper = this.alarmNotifier!!
                helper.secondaryMessage = null
                helper.primaryMessage = null
            }
        }

        val moduleManager: ModuleManager = this.moduleRegistry!!
        moduleManager.forEachModule(DelegatingCallback(15, error))

        val loginResultTask = LoginResultTask(this, error, 2)
        Handler(Looper.getMainLooper()).post(loginResultTask)
    }

    /**
     * Notifies listener of bedPatientAssociation status update
     *
     * @param sourceBed      BedInfo
     * @param destinationBed BedInfo
     * @param patient        PatientData
     * @param error          ErrorInfo
     */
    override fun onAssignmentChanged(
        sourceBed: BedInfo?,
        destinationBed: BedInfo?,
        patient: PatientData?,
        error: ErrorInfo?
    ) {
        Logger2.verbose(
            "DGMService",
            String.format(
                "onDomainPatientMovedCompleted: objSourceBed=%s, objDestinationBed=%s, objPatient=%s, error=%s, event listener=%s",
                sourceBed,
                destinationBed,
                patient,
                error,
                domainListener
            )
        )
        if (domainListener != null) {
            (domainListener as DomainCallbacks).onAssignmentChanged(sourceBed, destinationBed, patient, error)
        }
    }

    /**
     * Notifies listener of bedPatientAssociation status update
     *
     * @param bed     BedInfo
     * @param patient PatientData
     * @param error   ErrorInfo
     */
    override fun onBedPatientChanged(
        bed: BedInfo?,
        patient: PatientData?,
        error: ErrorInfo?
    ) {
        Logger2.verbose(
            "DGMService",
            String.format(
                "onDomainPatientAdmittedCompleted: objBed=%s, objPatient=%s, error=%s",
                bed,
                patient,
                error
            )
        )
        if (domainListener != null) {
            (domainListener as DomainCallbacks).onBedPatientChanged(bed, patient, error)
        }
    }

    /**
     * Clears the session and the notification lines, and redraws the normal notification only when
     * connected with the domain available. Modules and screen are told, the screen through
     * LoginResultTask with code 0, and system options are then asked for again; that last step
     * requires a SystemOptions module.
     */
    override fun onLogoutCompleted(error: ErrorInfo?) {
        Logger2.verbose(
            "DGMService",
            String.format(
                "onLogoutCompleted: error=%s, listener=%s",
                error,
                if (activity != null) activity!!::class.java.simpleName else activity
            )
        )
        val moduleUser =
            moduleRegistry!!.getModule("User") as UserModule?
        moduleUser?.session = null
        val notifier = alarmNotifier
        if (notifier != null) {
            notifier.secondaryMessage = null
            notifier.primaryMessage = null
        }
        if (isConnected() && isDomainAvailable()) {
            alarmNotifier!!.showDefaultServiceNotification()
        }
        val serverError = error as ServerError?
        moduleRegistry!!.forEachModule(ListenerCallbackDispatcher(15, serverError))
        Handler(Looper.getMainLooper()).post(
            LoginResultTask(
                this,
                serverError,
                0
            )
        )
        getSystemOptionsModule()!!.doAskSystemOptions()
    }

    /**
     * Answers a remove-technical-alarms request with an AlarmResponse of kind 1, sent
     * asynchronously, and then reports reliability again. handleAlarms does the same for additions
     * with kind 0 through sendMessage. On error only a warning is logged and no answer goes out.
     */
    override fun handleRequest(request: AlarmListResponse, error: ServerError?) {
        val response = AlarmResponse(1)
        if (error != null) {
            Logger2.warn(
                "DGMService",
                "onRemoveTechnicalAlarms: WARN: Error when receiving remove request!"
            )
        } else {
            response.prepareResponse(request)
            sendMessageAsync(response.buildXml())
            sendReliabilityInfo()
            Logger2.debug("DGMService", "onRemoveTechnicalAlarms: $request")
        }
    }

    /**
     * @param objAuthResult the Unite user, or null when not authenticated
     */
    fun onAscomLoginStatusChanged(objAuthResult: User?) {
        // A user counts as authenticated only when a callId is present. A login is sent when no
        // user is pending, or when the pending user's id differs, ignoring case: "17" pending and
        // "17" reported sends nothing, while "18" sends a login. When authentication is lost and a
        // user is pending, logout is requested.
        val isAuthenticated = objAuthResult != null && objAuthResult.callId != null
        Logger2.debug(
            "DGMService",
            String.format(
                "onAscomLoginStatusChanged: isAuthenticated=%s, user=%s",
                if (isAuthenticated) "TRUE" else "FALSE",
                objAuthResult
            )
        )
        val moduleUser =
            moduleRegistry!!.getModule("User") as UserModule?
        if (isAuthenticated) {
            Logger2.verbose(
                "DGMService",
                "onAscomLoginStatusChanged: user info: " + objAuthResult.firstName + " " + objAuthResult.lastName + ", callId=" + objAuthResult.callId + " uniteId=" + objAuthResult.id.toInt()
            )
            if (moduleUser != null) {
                val userCid = objAuthResult.id.toInt().toString()
                if (!moduleUser.isStartTimePending) {
                    loginViaUnite(userCid, objAuthResult.callId)
                } else if (!moduleUser.lastUsername.equals(userCid, ignoreCase = true)) {
                    loginViaUnite(userCid, objAuthResult.callId)
                }
            }
        } else if (moduleUser != null) {
            Logger2.verbose(
                "DGMService",
                "onAscomLoginStatusChanged: is user logged? " + moduleUser.isStartTimePending
            )
            if (moduleUser.isStartTimePending) {
                Logger2.verbose(
                    "DGMService",
                    "onAscomLoginStatusChanged: notifying logout for user=" + moduleUser.session
                )
                logout()
            }
        }
    }

    /**
     * After the My Beds update every DGMBaseDomainModule is activated, and StatusEventTask with
     * code 0 is posted only when a domain listener is attached.
     */
    override fun onClear() {
        Logger2.verbose(
            "DGMService",
            String.format(
                "onMyBedsUpdated: error=" + null
            )
        )
        // onClear can arrive before moduleRegistry is set, or after onDestroy has cleared it.
        if (moduleRegistry != null) {
            for (module in moduleRegistry!!.modules) {
                if (module is DGMBaseDomainModule) {
                    (module).onActivated()
                }
            }
        }
        if (domainListener != null) {
            val eventTask =
                StatusEventTask(this, 0)
            Handler(Looper.getMainLooper()).post(eventTask)
        }
    }

    /**
     * @param strMessage String
     */
    override fun onMessage(strMessage: String?) {
        // Parses one incoming message and hands the command to the routing table; the list below
        // holds the commands left out of the raw-text step.
        val fwdCmdList = ArrayList<String>()
        fwdCmdList.add("Acquisition_RQ")
        fwdCmdList.add("UpdateStatus_RQ")
        fwdCmdList.add("GetPatients_RS")
        fwdCmdList.add("KeepAlive_RS")
        fwdCmdList.add("KeepAlive_RQ")
        fwdCmdList.add("WriteClinicalLog_RS")
        fwdCmdList.add("WriteClinicalLog_RQ")
        var filtered = false
        for (msg in fwdCmdList) {
            if (strMessage != null && strMessage.contains("<Command>" + msg + "</Command>")) {
                filtered = true
            }
        }
        // Frequent commands are skipped here
        if (!filtered) {
            strMessage.toString()
        }

        // The routing table; the !! throws once onDestroy has cleared it.
        val parserWrapper =
            cache!!
        var dispatched = false
        try {
            val oPullParserFactory = XmlPullParserFactory.newInstance()
            oPullParserFactory.isNamespaceAware = true
            val oParser = oPullParserFactory.newPullParser()
            if (strMessage != null) {
                oParser.setInput(StringReader(strMessage))
                var eventType = oParser.eventType
                var currentSourceModule: String? = ""
                var currentDestinationModule: String? = ""
                var currentMessage: ParsedMessage? = null
                // The pull parser walks the message. SourceModule text is remembered, and at
                // DestinationModule the route for that name supplies a parser, which reads the
                // rest of the command from the same parser and returns it. The closing
                // MobileMessage tag then dispatches the command, so SourceModule must come before
                // DestinationModule to be passed along.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val name = oParser.name
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (name.equals("SourceModule", ignoreCase = true)) {
                                oParser.next()
                                currentSourceModule = oParser.text
                            }
                            if (name.equals("DestinationModule", ignoreCase = true)) {
                                oParser.next()
                                currentDestinationModule = oParser.text
                                val receiver =
                                    parserWrapper.receivers[currentDestinationModule] as CommandRoute?
                                val commandParser =
                                    if (receiver == null) null else receiver.receiver
                                if (commandParser != null) {
                                    currentMessage = commandParser.parseCommand(
                                        currentSourceModule, currentDestinationModule, oParser
                                    )
                                } else {
                                    Logger2.warn(
                                        "b",
                                        "dispatchMessage: parser not found for module '$currentDestinationModule'"
                                    )
                                    dispatched = false
                                    // A destination without a route ends parsing at once and
                                    // leaves the message undispatched.
                                    break
                                }
                            }
                        }

                        XmlPullParser.END_TAG -> {
                            if (name.equals("MobileMessage", ignoreCase = true)) {
                                if (currentMessage != null) {
                                    dispatched =
                                        parserWrapper.dispatchCommand(currentMessage)
                                } else {
                                    Logger2.warn(
                                        "b",
                                        "dispatchMessage: end of xml reached. Command not found for module '$currentDestinationModule'"
                                    )
                                    dispatched = false
                                    break
                                }
                            }
                        }
                    }
                    eventType = oParser.next()
                }
            }
        } catch (e: Exception) {
            // Any parser error, such as malformed XML, is logged with the raw message and counts
            // as not dispatched.
            Logger2.warn("b", "dispatchMessage: ERROR! strMessage=[$strMessage]")
            e.printStackTrace()
        }
        if (!dispatched) {
            Logger2.warn(
                "DGMService",
                String.format(
                    "messageReceived: WARN: dispatching failed! %s: %s",
                    if (cache != null) CommandDispatcher::class.java
                        .simpleName else cache,
                    strMessage.toString()
                )
            )
        }
        Logger2.verbose(
            "DGMService",
            String.format(
                "messageReceived: event listener: %s",
                if (boundActivity != null) boundActivity!!::class.java.simpleName else boundActivity
            )
        )
    }

    /**
     * @param authenticationResult AuthenticationState
     */
    override fun onAuthenticationStateChanged(authenticationResult: AuthenticationState) {
        // Same rules as onAscomLoginStatusChanged, keyed by the authenticated user's id string and
        // messaging call id; logout is requested when authentication is lost while a user is
        // pending.
        Logger2.debug(
            "DGMService",
            "onAuthenticationStateChanged: isAuthenticated=" + authenticationResult.isAuthenticated
        )
        val moduleUser =
            moduleRegistry!!.getModule("User") as UserModule?

        if (authenticationResult.isAuthenticated) {
            val authenticatedUser = authenticationResult.authenticatedUser
            Logger2.verbose(
                "DGMService", "onAuthenticationStateChanged: user info: "
                        + authenticatedUser.firstName + " " + authenticatedUser.lastName + " "
                        + authenticatedUser.voipPhoneNumber
                        + ", callId=" + authenticatedUser.uniteMessagingCallId
                        + ", userId=" + authenticatedUser.userId
            )
            Logger2.verbose(
                "DGMService", "onAuthenticationStateChanged: allowed to logout ? "
                        + authenticationResult.isManualLogoutSupported
            )
            if (moduleUser != null) {
                if (!moduleUser.isStartTimePending) {
                    loginViaUnite(
                        authenticatedUser.userId,
                        authenticatedUser.uniteMessagingCallId
                    )
                } else if (!moduleUser.lastUsername.equals(
                        authenticatedUser.userId,
                        ignoreCase = true
                    )
                ) {
                    loginViaUnite(
                        authenticatedUser.userId,
                        authenticatedUser.uniteMessagingCallId
                    )
                }
            }
        } else if (moduleUser != null) {
            Logger2.verbose(
                "DGMService",
                "onAuthenticationStateChanged: is user logged? " + moduleUser.isStartTimePending
            )
            if (moduleUser.isStartTimePending) {
                Logger2.verbose(
                    "DGMService",
                    "onAuthenticationStateChanged: notifying logout for user=" + moduleUser.session
                )
                logout()
            }
        }
    }

    /**
     * Result of a crash-log upload; it is only logged.
     */
    override fun setListener(error: ServerError?) {
        Logger2.verbose(
            "DGMService",
            String.format("onCrashLogSent: error=%s", error)
        )
    }

    /**
     * Callback for patients auto assign enabled
     *
     * @param role String
     */
    fun onAutoEnableMyPatients(role: String?) {
        // Posts StringEventTask with code 1; showToast uses code 0 and notifyShareMode code 2.
        Logger2.verbose("DGMService", "onAutoEnableMyPatients")
        Handler(Looper.getMainLooper())
            .post(StringEventTask(this, role, 1))
    }

    /**
     * Zips and uploads the log file for one day, given as yyyy-MM-dd. Days are compared as whole
     * days since the epoch computed from millisecond times: a target of 172800000 is day 2, and a
     * file parsed to 190000000 is day 2 too, so it matches. An unparseable date, or a day without
     * a file, ends the call with a warning.
     */
    override fun showMessage(date: String) {
        val logModule = moduleRegistry!!.getModule("Log") as LogModule?
        val uploader =
            ZipUploadManager.getInstance(this)
        val callback = CallbackHandler(this, date, logModule)
        var targetDate: Date
        try {
            targetDate =
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date)
        } catch (e: ParseException) {
            Logger2.warn(
                "a",
                "sendToServerAsync:: Cannot parse date: $date"
            )
            return
        }
        val logger = Logger2.getInstance(uploader.context)
        val logDirectory = Logger2.instance.logDirectory
        val parser =
            LogFileNameParser(
                logDirectory,
                logger.fileNamePrefix
            )
        val targetDays =
            TimeUnit.MILLISECONDS.toDays(targetDate.time)
        val dir =
            File(logDirectory)
        val files = dir.listFiles()
        // Files are sorted, so the first match in name order is the one uploaded.
        Arrays.sort(files)
        var fileToUpload: File? = null
        for (file in files) {
            val fileDate: Date = parser.parseDate(file.name)
            val fileDays =
                TimeUnit.MILLISECONDS.toDays(fileDate.time)
            if (targetDays == fileDays) {
                fileToUpload = file
                break
            }
        }
        if (fileToUpload == null) {
            Logger2.warn(
                "a",
                "sendToServerAsync:: no logs for the requested date: $date"
            )
            return
        }
        uploader.filename = "QuareriaMobile-Logs_$deviceId.zip"
        // File logging is stopped before the archive is built.
        Logger2.getInstance(uploader.context).setStopLoggingIntoFile(true)
        val archiver = ZipArchiver.getInstance()
        val filesToZip = Arrays.asList(
            fileToUpload
        )
        val zipPath = uploader.singleNameFilePath
        // Completion handler for the archive, built with code 4 and the callback above.
        val taskHandler = TaskHandler(uploader, this, 4, callback)
        Logger2.verbose("b", "zipAsync")
        ZipCreationTask(archiver, filesToZip, zipPath, taskHandler).execute()
    }

    /**
     * Acknowledges a Communication message by its ID, wrapped in CDATA, with the current UTC time
     * in whole seconds (5123 ms gives 5). A non-null error is logged and nothing is sent.
     */
    fun sendCommunicationAck(message: AlarmDetails, error: ServerError?) {
        if (error != null) {
            Logger2.error("DGMService", error.formatMessage())
            return
        }
        val id = message.message
        var commRs: String =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Communication</SourceModule><DestinationModule>CommunicationManager</DestinationModule><Command>Communication_RS</Command><Status>OK</Status><UTCTimestamp>" + (System.currentTimeMillis() / 1000L).toString() + "</UTCTimestamp>"
        commRs += "<Body><CommunicationAck><ID><![CDATA[" + id + "]]></ID></CommunicationAck>"
        commRs += "</Body></MobileMessage>"
        sendMessageAsync(commRs)
    }

    /**
     * Runs when system options have loaded. The DIGISTATMOBILE options are applied through
     * handleSystemOptions, then every option of every module goes to the module of that name;
     * DIGISTATMOBILE options have no module and are skipped without a warning. Finally, when the
     * Domain module has no beds, the domain is requested with the current availability.
     */
    override fun onSelected(error: ServerError?) {
        Logger2.verbose(
            "DGMService",
            String.format("onSystemOptionsCompleted: error=%s", error)
        )
        if (error == null) {
            val module = getSystemOptionsModule()
            if (module != null) {
                for (item in module.getModuleSystemOptions("DIGISTATMOBILE")) {
                    val opt = item as PropertyEntry
                    Logger2.debug(
                        "DGMService",
                        java.lang.String.format(
                            "onSystemOptionsCompleted: objSysOpt: [%s, %s]",
                            opt.name,
                            opt.value
                        )
                    )
                }
                handleSystemOptions()
                val myList =
                    ArrayList<PropertyEntry>()
                // optionsByModule holds one list per module; the lists are flattened before
                // dispatch.
                for (list in module.optionsByModule.values) {
                    for (sysOpt in list as ArrayList<*>) {
                        myList.add(sysOpt as PropertyEntry)
                    }
                }
                for (sysOpt in myList) {
                    Logger2.debug(
                        "DGMService",
                        java.lang.String.format(
                            "onSystemOptionsCompleted: objSysOpt: [%s: {%s,%s}]",
                            sysOpt.module,
                            sysOpt.name,
                            sysOpt.value
                        )
                    )
                    val mod =
                        moduleRegistry!!.getModule(sysOpt.module)
                    if (mod != null) {
                        mod.onDataUpdated(sysOpt)
                    } else {
                        if (!sysOpt.module.equals(
                                "DIGISTATMOBILE",
                                ignoreCase = true
                            )
                        ) {
                            Logger2.warn(
                                "DGMService",
                                "onSystemOptionsCompleted: WARN: Module '" + sysOpt.module + "' not found!"
                            )
                        }
                    }
                }
            } else {
                Logger2.warn(
                    "DGMService",
                    "onSystemOptionsCompleted: WARN: SystemOptionsModule not found!! Disabled? Check xml config.."
                )
            }
            val moduleDomain = moduleRegistry!!.getModule(
                "Domain"
            ) as DomainModule?
            if (moduleDomain != null && moduleDomain.beds.size == 0) {
                val isAvailable = moduleDomain.available
                DGMClinicalLogHelper.sendClinicalEvent(
                    moduleDomain, if (isAvailable) DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_ON
                    else DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_OFF,
                    ""
                )
                if (!anonymousRequestStarted) {
                    anonymousPermissionsTime = System.currentTimeMillis()
                }
                val requestMessage =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>DomainManager</DestinationModule><Command>GetDomain_RQ</Command>" +
                            "<Body><DeviceAvailability><IsAvailable>" + (if (isAvailable) "true" else "false") + "</IsAvailable></DeviceAvailability>" +
                            "</Body>" +
                            "</MobileMessage>"
                sendMessage(requestMessage)
            }
        }
    }

    /**
     * Runs for every patient completion after the bootstrap. On success, internal modules get
     * onNext under the list's lock, whether DGMBaseDomainModule or DomainActions, and public
     * modules get it only when they are DGMBaseDomainModule. A failed reload changes nothing.
     */
    fun onDomainReloaded(error: ServerError?) {
        Logger2.verbose(
            "DGMService",
            String.format("onDomainReloaded: error=%s", error)
        )
        if (error == null) {
            synchronized(
                moduleRegistry!!.internalModules
            ) {
                for (module in moduleRegistry!!.internalModules) {
                    if (module is DGMBaseDomainModule) {
                        module.onNext()
                    } else if (module is DomainActions) {
                        (module as DomainActions).onNext()
                    }
                }
            }
            for (module in moduleRegistry!!.modules) {
                if (module is DGMBaseDomainModule) {
                    (module as DGMBaseDomainModule).onNext()
                }
            }
        }
    }

    /**
     * Triggered when a connection attempt starts, before the connection is established
     */
    override fun onConnecting() {
        Logger2.verbose("DGMService", "onConnecting")
        if (boundActivity != null) {
            (boundActivity as DGMServiceListener).onSessionCleared()
        }
        EventRecorder.recordEvent(Event(EventType.SERVICE).addTag(Tag.EVENT, "CONNECTING"))

        // The default notification is drawn only while the pool is not yet connected.
        if (connectionManager?.isPoolConnected == false) {
            alarmNotifier!!.showDefaultServiceNotification()
        }
        // An attempt is already under way, so any pending reconnect alarm is cancelled.
        cancelReconnect()
        DGMWidgetManager.getInstance(this).broadcastToAllWidgets(getString(R.string.alarm_not_connected))
    }

    /**
     * Posts AvailabilityTask with code 4 to the main looper.
     */
    fun onEnableAvailability(isAvailable: Boolean) {
        Logger2.verbose("DGMService", "onEnableAvailability")
        Handler(Looper.getMainLooper())
            .post(AvailabilityTask(this, isAvailable, 4))
    }

    override fun onResolvePatientCode(message: String?, error: ServerError?) {
        val listener = domainListener
        if (listener != null) {
            (listener as DomainCallbacks).onResolvePatientCode(message, error)
        } else {
            Logger2.warn(
                "DGMService",
                "onResolvePatientCode: WARN: no listener attached"
            )
        }
    }

    /**
     * Authorization result from the server. A pending module name in currentUserId takes the
     * result alone and returns before the listener is told. Otherwise, on success the anonymous
     * permissions request goes out when any module has a pending command; with none, the result
     * becomes security error 102, the socket is dropped and the session forgotten. A server error
     * drops and forgets in the same way. The listener finally receives null on success or the
     * error.
     */
    override fun onResponse(error: ErrorInfo?) {
        Logger2.verbose("DGMService", String.format("onAuthorizationCompleted: error=%s", error))
        var userBadgeError: ErrorInfo? = error
        if (currentUserId.isNotEmpty()) {
            val module = moduleRegistry!!.getModule(currentUserId)
            currentUserId = ""
            module?.onBootstrapFinished(error)
            return
        }
        if (userBadgeError == null) {
            // Start the anonymous permissions request if any module needs it
            val needsRefresh = moduleRegistry!!.modules.any { module -> (module as ModuleBase).isCommandPending() }
            if (needsRefresh) {
                Logger2.verbose("DGMService", "doAnonymusPermissionsRequest")
                val permModule = moduleRegistry!!.getModule("Permission") as PermissionModule?
                if (permModule != null) {
                    // Titles of every module are sent, not only those of the pending ones: modules
                    // titled A and B give <ModuleID>A</ModuleID><ModuleID>B</ModuleID>.
                    val moduleIds = permModule.serviceHolder!!.modules.map { (it as ModuleBase).title }.toMutableList()
                    if (!anonymousRequestStarted) {
                        anonymousPermissionsTime = System.currentTimeMillis()
                    }
                    var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Permission</SourceModule><DestinationModule>PermissionManager</DestinationModule><Command>GetAnonymousPermissions_RQ</Command><Body><ModuleIDs>"
                    for (id in moduleIds) {
                        xml = "$xml<ModuleID>$id</ModuleID>"
                    }
                    sendMessage("$xml</ModuleIDs></Body></MobileMessage>")
                }
            } else {
                userBadgeError = ErrorInfo(getString(R.string.error_security), 102)
                disconnectFromDASServer()
                resetSession()
            }
        } else {
            disconnectFromDASServer()
            resetSession()
        }
        val listener = authorizationListener
        if (listener != null) {
            listener.onResponse(userBadgeError)
        } else {
            Logger2.verbose("DGMService", "onAuthorizationCompleted: no listener attached on this event")
        }
    }

    /**
     * Posts StatusEventTask with code 5 to the main looper.
     */
    fun notifyModuleBadgesUpdated() {
        Logger2.verbose("DGMService", "onModuleBadgesUpdated")
        Handler(Looper.getMainLooper()).post(StatusEventTask(this, 5))
    }

    /**
     * On success the notification follows the flag: active draws the normal notification and turns
     * notifications and sound back on, while inactive draws the status notification and leaves
     * those settings as they are. A server error changes nothing.
     */
    override fun onFlagChanged(active: Boolean, error: ServerError?) {
        if (error == null) {
            val notifier = alarmNotifier
            if (active) {
                notifier!!.showDefaultServiceNotification()
            } else {
                notifier!!.showServiceStatusNotification()
            }
            if (active) {
                alarmNotifier!!.notificationsEnabled = true
                alarmSettings!!.soundEnabled = true
            }
        }
    }

    /**
     * Posts LoginResultTask with code 1; the other login results use 0, 2 and 3.
     */
    override fun onUserBadgeRemoved(error: ServerError?) {
        Logger2.verbose("DGMService", String.format("onUserBadgeRemoved: error=%s", if (error == null) "null" else error.toString()))
        Handler(Looper.getMainLooper()).post(LoginResultTask(this, error, 1))
    }

    /**
     * Checks the server clock against the device clock. TimeSyncTresholdMs, 120000 by default,
     * gives the tolerance in seconds, here 120. With server 1000 and device 1150 the gap of 150
     * exceeds it, so the not-synced notification is posted; a later gap of 30 clears it once. A
     * threshold below 1 turns the check off and clears the notification.
     */
    override fun onProgress(timestampInfo: Long) {
        lastLoginTime = timestampInfo
        val now = DateUtils2.nowEpochSeconds()
        var difference: Long
        if (timestampInfo < 1L) {
            Logger2.warn("h", "getTimestampDifference: WARN: invalid timestamp1!")
            difference = -1L
        } else if (now >= 1L) {
            // The gap is absolute, so 1150 against 1000 gives 150 in either order.
            difference = timestampInfo - now
            if (difference < 0L) {
                difference *= -1L
            }
        } else {
            Logger2.warn("h", "getTimestampDifference: WARN: invalid timestamp2!")
            difference = -1L
        }
        lastAlarmTimeMs = difference
        if ((AppPreferences.getInstance(this).holder as SharedPreferences).getLong("TimeSyncTresholdMs", 120000L) < 1L) {
            Logger2.verbose("DGMService", "onServerTimestampInfo: check disabled by system option")
            if (!isTerminating) {
                alarmNotifier!!.clearDateTimeNotification()
                isTerminating = true
            }
        } else {
            val toleranceSecs = ((AppPreferences.getInstance(this).holder as SharedPreferences).getLong("TimeSyncTresholdMs", 120000L) / 1000L).toInt()
            Logger2.verbose("DGMService", String.format(Locale.getDefault(), "onServerTimestampInfo: timestamp=%d, tolerance_secs=%s", timestampInfo, toleranceSecs))
            val deviceTime = DateUtils2.nowEpochSeconds()
            run check@{
                if (timestampInfo < 1L) {
                    Logger2.warn("h", "isTimestampOverTolerance: WARN: invalid timestamp!")
                } else if (toleranceSecs < 1) {
                    Logger2.warn("h", "isTimestampOverTolerance: WARN: invalid intTolerance!")
                } else {
                    val delta = timestampInfo - deviceTime
                    val diff = if (delta < 0L) delta * -1L else delta
                    val diffInfo = DateUtils2.formatEpoch("HH mm ss", diff)
                    Logger2.verbose("h", String.format(Locale.getDefault(),
                        "isTimestampOverTolerance: device date=%s, server date=%s, timestamp=%d, diff=%d, info=%s",
                        DateUtils2.formatEpoch("yyyyMMdd HH:mm:ss", deviceTime), DateUtils2.formatEpoch("yyyyMMdd HH:mm:ss", timestampInfo),
                        timestampInfo, diff, diffInfo))
                    if (diff > toleranceSecs) {
                        ViewUtils.logWithTag("onServerTimestampInfo: ", getString(R.string.message_device_time_not_synced), "DGMService")
                        alarmNotifier!!.createDateTimeNotSyncNotification()
                        isTerminating = false
                        return@check
                    }
                }
                if (!isTerminating) {
                    alarmNotifier!!.clearDateTimeNotification()
                    isTerminating = true
                }
            }
        }
        // Only the listener's presence is checked; the results stay in lastLoginTime and
        // lastAlarmTimeMs.
        if (authorizationListener != null) {
            return
        }
        Logger2.verbose("DGMService", "onServerTimestampInfo: WARN: no listener attached to the event!")
    }

    /**
     * Posts StatusEventTask with code 8 to the main looper.
     */
    fun notifyMyPatientModeChange() {
        Logger2.verbose("DGMService", "onMyPatientModeChange")
        Handler(Looper.getMainLooper()).post(StatusEventTask(this, 8))
    }

    /**
     * Acknowledges added technical alarms with an AlarmResponse of kind 0 through sendMessage,
     * then reports reliability again. On error only a warning is logged.
     */
    override fun handleAlarms(request: AddTechnicalAlarmsRequest?, error: ServerError?) {
        val alarmsResponse = AlarmResponse(0)
        if (error == null) {
            alarmsResponse.prepareResponse(request)
            sendMessage(alarmsResponse.buildXml())
            sendReliabilityInfo()
            Logger2.debug("DGMService", "onAddTechnicalAlarms: $request")
            return
        }
        Logger2.warn("DGMService", "onAddTechnicalAlarms: WARN: Error when receiving add request!")
    }

    override fun onPatientSelected(patientData: PatientData?) {
        Logger2.verbose("DGMService", "onDomainPatientUpdatedCompleted: objPatient=$patientData, error=null")
        val activity = domainListener
        if (activity != null) {
            (activity as DomainCallbacks).onPatientSelected(patientData)
        }
    }

    /**
     * Zips every log file whose name starts with the logger's prefix and hands the archive to the
     * upload manager. It fails through the callback when there are no files or when a zip is
     * already running. The manager's ready flag serves as that busy marker and is set before
     * zipping starts.
     */
    override fun refresh() {
        Logger2.debug("DGMService", "onSendLogRequest")
        val logHandler = moduleRegistry!!.getModule("Log") as LogModule?
        val uploadManager = ZipUploadManager.getInstance(this)
        val dispatcher = CallbackHandler(this, null, logHandler)
        val suffix = deviceId
        val callback = CallbackHandler(uploadManager, this, 3, dispatcher)
        val logger = Logger2.getInstance(uploadManager.context)
        val logLock = LogFileUtils.lock
        val logDir = Logger2.instance.logDirectory
        val prefix = logger.fileNamePrefix
        val logFiles = ArrayList<File>()
        val found = File(logDir).listFiles()
        if (found != null) {
            Logger2.debug("c", String.format(Locale.getDefault(), "getLogsFiles: found: %d. Checking suffix '%s'", found.size, prefix))
            for (file in found) {
                Logger2.verbose("c", String.format("getLogsFiles: file: %s", file))
                if (file.isFile && file.name.startsWith(prefix)) {
                    Logger2.verbose("c", "getLogsFiles: fileName: " + file.name)
                    logFiles.add(file)
                }
            }
        } else {
            ViewUtils.logWithTag("getLogsFiles: no files found in: ", logDir, "c")
        }
        // Sorted by path, so the archive takes the files in name order.
        Collections.sort(logFiles)
        Logger2.debug("c", String.format("getLogsFiles: list=%s", logFiles))
        if (logFiles.size < 1) {
            callback.onError(UMSError("no log files found!"))
            return
        }
        val zipping = uploadManager.ready
        if (zipping.get()) {
            callback.onError(UMSError("already zipping!"))
            return
        }
        zipping.set(true)
        uploadManager.filename = "QuareriaMobile-AllLogs_$suffix.zip"
        val zipPath = uploadManager.filePath
        val zipFile = File(zipPath)
        // An archive left by an earlier run is deleted first.
        if (zipFile.exists()) {
            zipFile.delete()
        }
        Logger2.getInstance(uploadManager.context).setStopLoggingIntoFile(true)
        val archiver = ZipArchiver.getInstance()
        // DgmDispatcher with code 14 receives the archive once the zip task ends.
        val onZipped = DgmDispatcher(uploadManager, callback, 14, false)
        Logger2.verbose("b", "zipAsync")
        ZipCreationTask(archiver, logFiles, zipPath, onZipped).execute()
    }

    /**
     * Posts StatusEventTask with code 0, the same code onClear uses.
     */
    fun notifyNavigationConfigChange() {
        Logger2.verbose("DGMService", "onNavigationConfigChange")
        Handler(Looper.getMainLooper()).post(StatusEventTask(this, 0))
    }

    /**
     * Deactivates only DGMBaseDomainModule instances, then goes on as onSaved does once the beds
     * have arrived (the patients of the beds are asked for).
     */
    override fun onStart3(error: ServerError?) {
        val registry = moduleRegistry
        if (registry != null) {
            for (module in registry.modules) {
                if (module is DGMBaseDomainModule) {
                    module.onDeactivated()
                }
            }
        }
        onSaved(error)
    }

    /**
     * Rebuilds the patient format map from the PatientFormatString XML, where each StringDetail
     * element maps its type attribute to its text: <StringDetail type="a">b</StringDetail> gives a
     * to b. The map is cleared first, so details dropped from the XML disappear, while a parse
     * error keeps what was read so far. The name format string is stored as it is, and the screen
     * is told with StatusEventTask code 6.
     */
    fun onPatientFormatChange() {
        Logger2.verbose("DGMService", "onPatientFormatChange")
        val formatXml = (AppPreferences.getInstance(this).holder as SharedPreferences).getString("PatientFormatString", "")
        val dataStore = dataStore
        val config = dataStore.primary as HashMap<String?, String?>
        config.clear()
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.setNamespaceAware(true)
            val parser = factory.newPullParser()
            parser.setInput(StringReader(formatXml!!))
            var eventType = parser.eventType
            var key: String? = ""
            var value = ""
            while (eventType != 1) { // not END_DOCUMENT
                val tag = parser.name
                // Event codes are XmlPullParser constants: 2 start tag, 3 end tag, 4 text.
                if (eventType != 2) {
                    if (eventType != 3) {
                        if (eventType == 4) {
                            val text = parser.text
                            if (key != null) {
                                value = text ?: ""
                            }
                        }
                    } else if (tag.equals("StringDetail", ignoreCase = true) && key != null) {
                        config.put(key, value)
                    }
                } else if (tag.equals("StringDetail", ignoreCase = true)) {
                    // A StringDetail without a type attribute leaves key null, so no entry is
                    // stored for it.
                    key = parser.getAttributeValue(null, "type")
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dataStore.secondary = (AppPreferences.getInstance(this).holder as SharedPreferences).getString("PatientNameFormatString", "")
        Handler(Looper.getMainLooper()).post(StatusEventTask(this, 6))
    }

    /**
     * Handles a single option change. For DIGISTATMOBILE the whole handleSystemOptions pass runs
     * again, with any exception logged. Then the module named by the option and the dialog manager
     * receive the change.
     */
    override fun onChanged(value: PropertyEntry, obj: PropertyEntry?) {
        Logger2.verbose("DGMService", "onSystemOptionUpdate: objSystemOptionData=$value, objOldSystemOptionData=$obj, error=null")
        val moduleName = value.module
        val optionValue = value.value
        Logger2.debug("DGMService", "onSystemOptionUpdate: objSystemOptionData: [$moduleName: {${value.name},$optionValue}]")
        if (moduleName.equals("DIGISTATMOBILE", ignoreCase = true)) {
            try {
                handleSystemOptions()
            } catch (e: Exception) {
                Logger2.error("DGMService", "sysopt handling: ${e.message}")
                e.printStackTrace()
            }
        }
        val module = moduleRegistry!!.getModule(moduleName)
        if (module != null) {
            module.onDataUpdated(value)
        }
        val manager = dialogManager
        if (manager != null) {
            manager.onChanged(value, obj)
        }
    }

    /**
     * Posts StringEventTask with code 2 and the new mode to the main looper.
     */
    fun notifyShareMode(mode: String) {
        Logger2.verbose("DGMService", "onShareMode")
        Handler(Looper.getMainLooper()).post(StringEventTask(this, mode, 2))
    }

    /**
     * Called by checkNetworkSignals when wifi falls to SignalLimit or below. The poor-network
     * notification and StatusEventTask with code 2 appear only while the socket is connected and
     * mobile data is off.
     */
    override fun onStart2() {
        val isMobile = TaskDispatcher.isMobileDataConnected(this)
        Logger2.verbose("DGMService", String.format(Locale.getDefault(), "onWifiSignalPoor: current signal: %d, isConnectedMobile: %s, isSocketConnected: %s", signalStrength, isMobile, isConnected()))
        if (isConnected() && !isMobile) {
            val notifier = alarmNotifier!!
            notifier.createPoorNetworkNotification(notifier.context.getString(R.string.message_poor_network))
            Handler(Looper.getMainLooper()).post(StatusEventTask(this, 2))
        }
    }

    /**
     * Posts BooleanStatusTask with code 2 and the new flag.
     */
    fun notifyShowDISLabelChange(flag: Boolean) {
        Logger2.verbose("DGMService", "onShowDISLabelChange")
        Handler(Looper.getMainLooper()).post(BooleanStatusTask(this, flag, 2))
    }

    /**
     * Applies the DIGISTATMOBILE system options to the preferences, the modules and the notifications.
     */
    fun handleSystemOptions() {
        val module = getSystemOptionsModule()
        if (module == null) {
            Logger2.warn(
                "DGMService",
                "_handle_quareria_system_options: WARN: SystemOptionsModule not found!! Disabled? Check xml config.."
            )
            return
        }
        val devices = module.getModuleSystemOptions("DIGISTATMOBILE")
        // Nothing is applied, not even preference defaults, when the module has no DIGISTATMOBILE
        // options.
        if (devices.size < 1) {
            Logger2.warn("DGMService", "_handle_quareria_system_options: WARN: SystemOptionsModule No sysopt.")
            return
        }
        // BatteryLimit must exist and be numeric, or this throws and the rest of the options are
        // skipped. When the limit changes, the battery state is judged again at once: limit 20
        // with a last level of 18 calls onBatteryLow, and a level of 25 calls onBatteryRegular.
        val batteryLimit = module.getLauncherSystemOption("BatteryLimit")!!.value.toInt()
        AppPreferences.getInstance(this).putIntPref("BatteryLimit", batteryLimit)
        if (DGMBatteryReceiver.lowestLevel != batteryLimit) {
            DGMBatteryReceiver.lowestLevel = batteryLimit
            if (DGMBatteryReceiver.lastLevel < batteryLimit) {
                this.onBatteryLow()
            } else {
                this.onBatteryRegular(DGMBatteryReceiver.lastLevel)
            }
        }
        val systemOption = module.getLauncherSystemOption("KeepAliveInterval")
        if (systemOption != null) {
            val interval = systemOption.value.toInt()
            AppPreferences.getInstance(this).putIntPref("KeepAliveInterval", interval)
            val scheduler = CheckServiceScheduler.getInstance(this)
            val checkInterval = interval.toLong()
            Logger2.debug("c", "setCheckServiceInterval: interval=$checkInterval")
            // Only the delay changes here; no check is rescheduled.
            scheduler.delayMs = checkInterval
        }
        val reconnectSchedule = module.getLauncherSystemOption("ReconnectScheduleMs")
        if (reconnectSchedule != null) {
            val value = reconnectSchedule.value.toInt()
            // Read by scheduleReconnectDefault, which falls back to 7500 ms.
            AppPreferences.getInstance(this).putIntPref("ReconnectScheduleMs", value)
        }
        val limit = module.getLauncherSystemOption("SignalLimit")
        if (limit != null) {
            val value = limit.value.toInt()
            AppPreferences.getInstance(this).putIntPref("SignalLimit", value)
            // clockHelper must be set before a SignalLimit option arrives, or !! throws.
            val status = clockHelper!!
            Logger2.verbose(
                "g",
                String.format(Locale.getDefault(), "setThreshold: intSignalThreshold=%d", value)
            )
            // Becomes the poor-signal threshold in checkNetworkSignals, where 0 or below turns
            // that check off.
            status.value = value
        }
        val enableAlarmAudio = module.getLauncherSystemOption("EnableAlarmAudio")
        if (enableAlarmAudio != null) {
            val enabled = enableAlarmAudio.value.toInt()
            // Stored as a boolean with "1" meaning on. Both alarm helpers then read it back from
            // the preferences, where it defaults to true.
            AppPreferences.getInstance(this@DGMService).putBooleanPref("EnableAlarmAudio", enabled == 1)
            val dispatcher = notificationDispatcher!!
            val dispatcherAudio = (AppPreferences.getInstance(this@DGMService).holder as SharedPreferences)
                .getBoolean("EnableAlarmAudio", true)
            Logger2.verbose("a", "setEnableAlarmAudio: $dispatcherAudio")
            dispatcher.soundEnabled = dispatcherAudio
            // alarmSettings must be set by now, or the !! throws.
            val settings = alarmSettings!!
            val settingsAudio = (AppPreferences.getInstance(this@DGMService).holder as SharedPreferences)
                .getBoolean("EnableAlarmAudio", true)
            Logger2.verbose("b", "setEnableAlarmAudio: $settingsAudio")
            settings.alertsEnabled = settingsAudio
        }
        val enableAlarmVibration = module.getLauncherSystemOption("EnableAlarmVibration")
        if (enableAlarmVibration != null) {
            val enabled = enableAlarmVibration.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("EnableAlarmVibration", enabled == 1)
            val dispatcher = notificationDispatcher!!
            val dispatcherVibration = (AppPreferences.getInstance(this@DGMService).holder as SharedPreferences)
                .getBoolean("EnableAlarmVibration", true)
            Logger2.verbose("a", "setEnableAlarmVibration: $dispatcherVibration")
            dispatcher.alarmEnabled = dispatcherVibration
            val settings = alarmSettings!!
            val settingsVibration = (AppPreferences.getInstance(this@DGMService).holder as SharedPreferences)
                .getBoolean("EnableAlarmVibration", true)
            Logger2.verbose("b", "setVibrationEnabled: $settingsVibration")
            settings.vibrationEnabled = settingsVibration
        }
        val disableAlarmNotification = module.getLauncherSystemOption("DisableAlarmNotifications")
        if (disableAlarmNotification != null) {
            val disabled = disableAlarmNotification.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("DisableAlarmNotifications", disabled == 1)
            // The helper's flag is the inverse of the stored disable option, so "1" turns
            // notifications off.
            notificationDispatcher!!.notificationsEnabled =
                !AppPreferences.getInstance(this@DGMService).isAlarmNotificationsDisabled()
        }
        val privacyMode = module.getLauncherSystemOption("PrivacyMode")
        if (privacyMode != null) {
            // Anonymization is computed before and after PrivacyMode is stored, and only a real
            // change is reported. For example, 0 to 1 without PATIENT_DATA_VIEW goes from false to
            // true.
            val wasAnonymous = isAnonymized()
            val mode = privacyMode.value.toInt()
            AppPreferences.getInstance(this@DGMService).putIntPref("PrivacyMode", mode)
            val isAnonymous = isAnonymized()
            if (wasAnonymous != isAnonymous) {
                this.onAnonymizeStatusChange(isAnonymous)
            }
        }
        val manageMobilityAlarms = module.getLauncherSystemOption("ManageMobilityAlarms")
        if (manageMobilityAlarms != null) {
            val module = moduleRegistry!!.getModule("AlarmFilter") as AlarmFilterModule?
            module?.onDataUpdated(manageMobilityAlarms)
        }
        val silenceMobilityAlarmsIntervals = module.getLauncherSystemOption("SilenceMobilityAlarmsIntervals")
        if (silenceMobilityAlarmsIntervals != null) {
            val module = moduleRegistry!!.getModule("AlarmFilter") as AlarmFilterModule?
            module?.onDataUpdated(silenceMobilityAlarmsIntervals)
        }
        val cameraConfig = module.getLauncherSystemOption("CameraConfig")
        if (cameraConfig != null) {
            val module = moduleRegistry!!.getModule("WebCam") as WebCamModule?
            module?.onDataUpdated(cameraConfig)
        }
        val latencyLimitMs = module.getLauncherSystemOption("LatencyLimitMs")
        if (latencyLimitMs != null) {
            val latency = latencyLimitMs.value.toInt()
            AppPreferences.getInstance(this).putIntPref("LatencyLimitMs", latency)
        }
        val useAscomCamera = module.getLauncherSystemOption("ForceSoftwareBarcodeScan")
        if (useAscomCamera != null) {
            val force = useAscomCamera.value.toInt() == 1
            AppPreferences.getInstance(this).putBooleanPref("ForceSoftwareBarcodeScan", force)
        }
        val nfcSchema = module.getLauncherSystemOption("NFCSchema")
        if (nfcSchema != null) {
            val value = nfcSchema.value
            AppPreferences.getInstance(this).putStringPref("NFCSchema", value)
        }
        val logLevel = module.getLauncherSystemOption("LogLevel")
        if (logLevel != null) {
            val value = logLevel.value.toInt()
            AppPreferences.getInstance(this).putIntPref("LogLevel", value)
            Logger2.getInstance(this).logLevel = value
        }
        val timeSyncTresholdMs = module.getLauncherSystemOption("TimeSyncTresholdMs")
        if (timeSyncTresholdMs != null) {
            val value = timeSyncTresholdMs.value.toLong()
            val editor = (AppPreferences.getInstance(this).holder as SharedPreferences).edit()
            // Stored as a long; onProgress(Long) reads it with a default of 120000.
            editor.putLong("TimeSyncTresholdMs", value)
            editor.apply()
        }
        val patientFormatString = module.getLauncherSystemOption("PatientFormatString")
        if (patientFormatString != null) {
            val old = (AppPreferences.getInstance(this).holder as SharedPreferences)
                .getString("PatientFormatString", "")
            val newValue = patientFormatString.value
            // Reparsed only when the text differs from the stored one.
            if (newValue != null && !newValue.equals(old)) {
                AppPreferences.getInstance(this).putStringPref("PatientFormatString", patientFormatString.value)
                this.onPatientFormatChange()
            }
        }
        val enableAnalytics = module.getLauncherSystemOption("EnableAnalytics")
        if (enableAnalytics != null) {
            val module = moduleRegistry!!.getModule("Analytics") as AnalyticsModule?
            if (module != null) {
                // Enabling registers the module with the analytics recorder and restores the
                // stored privacy mode. It also records events when the app version or the OS build
                // string changed since the last run. Disabling cancels the recorder, and either
                // way the started flag is saved as ANALYTICS_ENABLED.
                val enable = enableAnalytics.value == "1"
                Logger2.debug("AnalyticsModule", "AnalyticsModule:: enable..")
                if (enable) {
                    Logger2.debug("AnalyticsModule", "AnalyticsModule:: booting")
                    AppUtils.initAnalyticsRecorder(module.contextRef.get() as Context?).addModule(module)
                    val storedMode = (module.preferences.holder as SharedPreferences)
                        .getInt("ANALYTICS_PRIVACY_MODE", 0)
                    // the stored mode is zero-based, the privacy modes start from 1
                    module.updateUser(if (storedMode != 1) (if (storedMode != 2) 1 else 3) else 2)
                    Logger2.debug("AnalyticsModule", "AnalyticsModule:: ready")
                    val oldVersion = module.preferences.getStringPref("CONFIG_APP_VERSION")
                    val sameVersion = "11.1.0.0" == oldVersion
                    val level = EventType.INFO
                    if (!sameVersion) {
                        val event: Event<*> = AnalyticsEvent(level)
                        event.addTag(VersionFlag.OLD_VERSION, oldVersion)
                        EventRecorder.recordEvent(event)
                        module.preferences.putStringPref("CONFIG_APP_VERSION", "11.1.0.0")
                    }
                    val oldOsVersion = module.preferences.getStringPref("CONFIG_OS_VERSION")
                    val osVersion = BuildInfoEvent.display
                    if (osVersion != oldOsVersion) {
                        val event: Event<*> = BuildInfoEvent(level)
                        event.addTag(VersionFlag.OLD_FIRMWARE, oldOsVersion)
                        EventRecorder.recordEvent(event)
                        module.preferences.putStringPref("CONFIG_OS_VERSION", osVersion)
                    }
                } else {
                    EventRecorder.getInstance().cancel()
                }
                val enabledFlag = module.started
                enabledFlag.set(enable)
                module.preferences.putBooleanPref("ANALYTICS_ENABLED", enabledFlag.get())
                Logger2.debug("AnalyticsModule", "AnalyticsModule:: completed!")
            }
        }
        val userPrivacyAnalytics = module.getLauncherSystemOption("UserPrivacyAnalytics")
        if (userPrivacyAnalytics != null) {
            val module = moduleRegistry!!.getModule("Analytics") as AnalyticsModule?
            if (module != null) {
                val value = userPrivacyAnalytics.value.toInt()
                // Option value 1 gives mode 2, value 2 gives mode 3 and anything else mode 1; for
                // example, 2 is stored as 2 and applied as 3.
                val analyticsPrivacyMode = if (value != 1) (if (value != 2) 1 else 3) else 2
                // stored zero-based
                module.preferences.putIntPref("ANALYTICS_PRIVACY_MODE", analyticsPrivacyMode - 1)
                module.updateUser(analyticsPrivacyMode)
            }
        }
        val analyticsTypes = module.getLauncherSystemOption("AnalyticsTypes")
        if (analyticsTypes != null) {
            val module = moduleRegistry!!.getModule("Analytics") as AnalyticsModule?
            if (module != null) {
                val flags = analyticsTypes.value.toInt()
                // The integer option is stored and used to reset the recorder's categories.
                module.preferences.putIntPref("ANALYTICS_FLAGS", flags)
                (EventRecorder.instance.get() as EventRecorder).resetCategories(flags)
            }
        }
        val analyticsURL = module.getLauncherSystemOption("AnalyticsURL")
        if (analyticsURL != null) {
            val module = moduleRegistry!!.getModule("Analytics") as AnalyticsModule?
            if (module != null) {
                var url = analyticsURL.value
                if (url != null) {
                    // same splitting as java.lang.String.split
                    val parts = url.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Accepted forms: "h:8080" gives host h and port 8080, and "h" or "h:" gives
                    // host h with port 80. A value with two or more colons gives an empty host and
                    // port 80.
                    var host = ""
                    var port = 80
                    if (parts.isNotEmpty()) {
                        if (parts.size != 1) {
                            url = ""
                        }
                        if (parts.size == 2) {
                            host = parts[0]
                            port = parts[1].toInt()
                        } else {
                            host = url
                        }
                    }
                    var changed = false
                    if (host != module.preferences.getStringPref("ANALYTICS_URL")) {
                        module.preferences.putStringPref("ANALYTICS_URL", host)
                        changed = true
                    }
                    val storedPort = (module.preferences.holder as SharedPreferences)
                        .getInt("ANALYTICS_PORT", Int.MIN_VALUE)
                    // A stored port of Int.MIN_VALUE means none is stored and compares unequal, so
                    // the first value is always saved.
                    if (port != (if (storedPort != Int.MIN_VALUE) storedPort else null)) {
                        module.preferences.putIntPref("ANALYTICS_PORT", port)
                        changed = true
                    }
                    if (changed) {
                        val context = module.contextRef.get() as Context?
                        synchronized(AppUtils::class.java) {
                            Logger2.debug("a", "AnalyticsHandler:: restart requested")
                            // The analytics handler restarts on a new thread only when host or
                            // port changed.
                            Thread(ModuleDispatchTask(context, module)).start()
                        }
                    }
                }
            }
        }
        val positionTracking = module.getLauncherSystemOption("PositionTracking")
        if (positionTracking != null) {
            val module = moduleRegistry!!.getModule("Position") as PositionModule?
            if (module != null) module.onDataUpdated(positionTracking)
        }
        val presenceUpdate = module.getLauncherSystemOption("PresenceUpdate")
        if (presenceUpdate != null) {
            val module = moduleRegistry!!.getModule("Position") as PositionModule?
            if (module != null) module.onDataUpdated(presenceUpdate)
        }
        val positionDuration = module.getLauncherSystemOption("PositionDuration")
        if (positionDuration != null) {
            val module = moduleRegistry!!.getModule("Position") as PositionModule?
            if (module != null) module.onDataUpdated(positionDuration)
        }
        val positionHintType = module.getLauncherSystemOption("PositionHintType")
        if (positionHintType != null) {
            val module = moduleRegistry!!.getModule("Position") as PositionModule?
            if (module != null) module.onDataUpdated(positionHintType)
        }
        val positionHintWhenDiff = module.getLauncherSystemOption("PositionHintWhenDiff")
        if (positionHintWhenDiff != null) {
            val module = moduleRegistry!!.getModule("Position") as PositionModule?
            if (module != null) module.onDataUpdated(positionHintWhenDiff)
        }
        val languageSysOpt = module.getLauncherSystemOption("DeviceLanguage")
        if (languageSysOpt != null) {
            val newValue = languageSysOpt.value
            val oldValue = AppPreferences.getInstance(this).deviceLanguage
            Logger2.debug("DGMService", "_handle_quareria_system_options: oldLocale=" + oldValue + ", DeviceLanguage=" + newValue)
            // A new language posts the app-info notification and keeps the previous value as
            // oldDeviceLanguage; the language is stored here, not applied.
            if (!oldValue.equals(newValue, ignoreCase = true)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: locale is different")
                notificationDispatcher!!.createAppInfoNotification()
                val prefs = AppPreferences.getInstance(this@DGMService)
                prefs.putStringPref("oldDeviceLanguage", prefs.deviceLanguage)
                prefs.putStringPref("DeviceLanguage", newValue)
            }
        }
        val enableMyco3LED = module.getLauncherSystemOption("EnableMyco3LED")
        if (enableMyco3LED != null) {
            val enabled = enableMyco3LED.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("EnableMyco3LED", enabled == 1)
            // The LED reacts only on isMycoFamily devices, and only when the flag changes. Turning
            // it on shows the colour of the current alert level when alerts are active and a
            // colour is known for that level; otherwise the LED is switched off.
            if (DeviceUtils.isMycoFamily()) {
                val scheduler = AlertLedManager.getInstance(this.applicationContext)
                val ledOn = enabled == 1
                if (scheduler.ledEnabled != ledOn) {
                    scheduler.ledEnabled = ledOn
                    val indicatorHolder = scheduler.indicatorHolder
                    if (ledOn) {
                        if (scheduler.activeAlerts.isEmpty()) {
                            val indicator = indicatorHolder.indicator as AlertIndicator?
                            indicator?.turnOffLed()
                        } else {
                            val level = scheduler.currentLevel
                            if (level != 0) {
                                val colors = scheduler.levelColors
                                if (colors.containsKey(level)) {
                                    val color = colors[scheduler.currentLevel] as Int
                                    val indicator = indicatorHolder.indicator as AlertIndicator?
                                    indicator?.setSingleColorLed(color, 100, 100)
                                }
                            } else {
                                val indicator = indicatorHolder.indicator as AlertIndicator?
                                indicator?.turnOffLed()
                            }
                        }
                    } else {
                        val indicator = indicatorHolder.indicator as AlertIndicator?
                        indicator?.turnOffLed()
                    }
                }
            }
        }
        val enableMyco3Logs = module.getLauncherSystemOption("EnableMyco3Logs")
        if (enableMyco3Logs != null) {
            val enabled = enableMyco3Logs.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("EnableMyco3Logs", enabled == 1)
            if (DeviceUtils.isMycoFamily()) {
                // Turns the device log target on or off on isMycoFamily devices, following the
                // stored flag.
                MycoLogger.startLogging(this@DGMService.applicationContext).initialized = enabled == 1
            }
        }
        val unavailableIfDocked = module.getLauncherSystemOption("UnavailableWhenDocked")
        if (unavailableIfDocked != null) {
            val enabled = unavailableIfDocked.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("UnavailableWhenDocked", enabled == 1)
            // Until anonymousRequestStarted is set, the flag is only stored on the monitor;
            // afterwards it is applied at once. Enabling refreshes the dock state and registers
            // the DOCK_EVENT receiver once, and disabling clears the docked state and unregisters
            // the receiver.
            if (anonymousRequestStarted) {
                val dockMonitor = this.dockMonitor
                val unavailableWhenDocked = enabled == 1
                if (dockMonitor!!.enabled != unavailableWhenDocked) {
                    dockMonitor!!.enabled = unavailableWhenDocked
                    if (unavailableWhenDocked) {
                        val docked = dockMonitor!!.refreshDockedStatus()
                        if (docked != dockMonitor!!.docked) {
                            dockMonitor!!.setDockingMode(docked)
                        }
                        if (dockMonitor!!.holder as DGMService? != null && dockMonitor!!.dockReceiver == null) {
                            val receiver = DGMDockReceiver(dockMonitor)
                            dockMonitor!!.dockReceiver = receiver
                            (dockMonitor!!.holder as DGMService)
                                .registerReceiver(receiver, IntentFilter("android.intent.action.DOCK_EVENT"))
                        }
                    } else {
                        dockMonitor!!.docked = false
                        dockMonitor!!.setDockingMode(false)
                        val service: Context? = dockMonitor!!.holder as DGMService?
                        if (service != null) {
                            val receiver = dockMonitor!!.dockReceiver
                            if (receiver != null) {
                                service.unregisterReceiver(receiver)
                                dockMonitor!!.dockReceiver = null
                            }
                        }
                    }
                }
            } else {
                dockMonitor!!.enabled = enabled == 1
            }
        }
        val disableDisconnectionNotification = module.getLauncherSystemOption("DisableDisconnectionNotification")
        if (disableDisconnectionNotification != null) {
            val disabled = disableDisconnectionNotification.value.toInt()
            AppPreferences.getInstance(this).putBooleanPref("DisableDisconnectionNotification", disabled == 1)
        }
        val disableTechnicalAlarmNotification = module.getLauncherSystemOption("DisableTechnicalAlarmNotifications")
        if (disableTechnicalAlarmNotification != null) {
            val oldDisabled = AppPreferences.getInstance(this).isTechnicalAlarmNotificationsDisabled()
            val disabled = disableTechnicalAlarmNotification.value.toInt() == 1
            AppPreferences.getInstance(this@DGMService).putBooleanPref("DisableTechnicalAlarmNotifications", disabled)
            // Only a change matters. Both technical-alarm notifications, ids 11001 and 11002, are
            // cleared, and when notifications are enabled again, generic alarms are reposted under
            // 11001 and the local-alarm summary under 11002. Generic alarms share id 11001, so
            // each posting replaces the one before.
            if (oldDisabled != disabled) {
                val module = moduleRegistry!!.getModule("Communication") as CommunicationModule?
                if (module != null) {
                    (module.serviceHolder!!.holder as DGMService).notificationDispatcher!!.clearTechnicalAlarmNotification(11001)
                    (module.serviceHolder!!.holder as DGMService).notificationDispatcher!!.clearTechnicalAlarmNotification(11002)
                    if (!disabled) {
                        for (alarm in module.activeAlarms.values) {
                            if (
                                alarm.isGeneric
                            ) {
                                // The icon depends only on whether the SDK level is at least O.
                                val notificationIcon = if (
                                    FileUtils.isSdkAtLeast(
                                        module.serviceHolder!!.holder as DGMService,
                                        Build.VERSION_CODES.O
                                    )
                                ) 2131231417 else 2131231415
                                if (!AppPreferences.getInstance((module.serviceHolder!!.holder as DGMService).applicationContext).isTechnicalAlarmNotificationsDisabled())
                                    (module.serviceHolder!!.holder as DGMService).notificationDispatcher!!.createOngoingNotification(
                                        notificationIcon,
                                        11001,
                                        alarm.title,
                                        alarm.resolveDisplayText()
                                    )
                            }
                        }
                        if (module.localAlarms.size > 0) {
                            val entry = module.buildLocalAlarmText()
                            if (entry.key.isNotEmpty()) {
                                val notificationIcon = if (
                                    FileUtils.isSdkAtLeast(
                                        module.serviceHolder!!.holder as DGMService,
                                        Build.VERSION_CODES.O
                                    )
                                ) 2131231417 else 2131231415
                                if (!AppPreferences.getInstance((module.serviceHolder!!.holder as DGMService).applicationContext).isTechnicalAlarmNotificationsDisabled())
                                    (module.serviceHolder!!.holder as DGMService).notificationDispatcher!!.createOngoingNotification(
                                        notificationIcon,
                                        11002,
                                        entry.key,
                                        entry.value
                                    )
                            }
                        }
                    }
                }
            }
        }
        val desiredBarcodeFormats = module.getLauncherSystemOption("DesiredBarcodeFormats")
        if (desiredBarcodeFormats != null) {
            val value = desiredBarcodeFormats.value
            AppPreferences.getInstance(this).putStringPref("DesiredBarcodeFormats", value)
        }
        val newNotchMode = module.getLauncherSystemOption("DeviceNotchMode")
        if (newNotchMode != null) {
            val notchMode = newNotchMode.value.toInt()
            val oldNotchMode = (AppPreferences.getInstance(this).holder as SharedPreferences).getInt("DeviceNotchMode", 0)
            Logger2.debug("DGMService", "_handle_quareria_system_options: old notchMode=" + oldNotchMode + ", notchMode=" + notchMode)
            // A changed notch mode posts the app-info notification and keeps the previous mode as
            // oldDeviceNotchMode.
            if (oldNotchMode != notchMode) {
                Logger2.info("DGMService", "_handle_quareria_system_options: notch mode is different")
                this.notificationDispatcher!!.createAppInfoNotification()
                val prefs = AppPreferences.getInstance(this)
                prefs.putIntPref("oldDeviceNotchMode", (prefs.holder as SharedPreferences).getInt("DeviceNotchMode", 0))
                prefs.putIntPref("DeviceNotchMode", notchMode)
            }
        }
        val nfcSearchPatientSchema = module.getLauncherSystemOption("NfcSearchPatientSchema")
        if (nfcSearchPatientSchema != null) {
            val newNfcSearchPatientSchema = nfcSearchPatientSchema.value
            val oldNfcSearchPatientSchema = (AppPreferences.getInstance(this).holder as SharedPreferences)
                .getString("NfcSearchPatientSchema", "ascomums")
            Logger2.debug(
                "DGMService", "_handle_quareria_system_options: old NfcSearchPatientSchema=" + oldNfcSearchPatientSchema +
                        ", NfcSearchPatientSchema=" + newNfcSearchPatientSchema
            )
            // The new schema is stored with leading and trailing whitespace trimmed.
            if (!oldNfcSearchPatientSchema.equals(newNfcSearchPatientSchema)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: NfcSearchPatientSchema is different")
                val prefs = AppPreferences.getInstance(this)
                prefs.putStringPref("NfcSearchPatientSchema", newNfcSearchPatientSchema.trim { it <= ' ' })
            }
        }
        val nfcSearchPatientScript = module.getLauncherSystemOption("NfcSearchPatientScript")
        if (nfcSearchPatientScript != null) {
            val newNfcSearchPatientScript = nfcSearchPatientScript.value
            val oldNfcSearchPatientScript = (AppPreferences.getInstance(this).holder as SharedPreferences).getString(
                "NfcSearchPatientScript",
                ""
            )
            Logger2.debug(
                "DGMService", "_handle_quareria_system_options: old NfcSearchPatientScript=" + oldNfcSearchPatientScript +
                        ", NfcSearchPatientScript=" + newNfcSearchPatientScript
            )
            if (!oldNfcSearchPatientScript.equals(newNfcSearchPatientScript)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: NfcSearchPatientScript is different")
                val prefs = AppPreferences.getInstance(this)
                prefs.putStringPref("NfcSearchPatientScript", newNfcSearchPatientScript.trim { it <= ' ' })
            }
        }
        val barcodeSearchPatientScript = module.getLauncherSystemOption("BarcodeSearchPatientScript")
        if (barcodeSearchPatientScript != null) {
            val newBarcodeSearchPatientScript = barcodeSearchPatientScript.value
            val oldBarcodeSearchPatientScript = (AppPreferences.getInstance(this).holder as SharedPreferences).getString(
                "BarcodeSearchPatientScript",
                ""
            )
            Logger2.debug(
                "DGMService",
                "_handle_quareria_system_options: old BarcodeSearchPatientScript=" + oldBarcodeSearchPatientScript +
                        ", BarcodeSearchPatientScript=" + newBarcodeSearchPatientScript
            )
            if (!oldBarcodeSearchPatientScript.equals(newBarcodeSearchPatientScript)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: BarcodeSearchPatientScript is different")
                val prefs = AppPreferences.getInstance(this)
                prefs.putStringPref("BarcodeSearchPatientScript", newBarcodeSearchPatientScript.trim { it <= ' ' })
            }
        }
        val disLabel = module.getLauncherSystemOption("DISLabel")
        if (disLabel != null) {
            val newDISLabel = disLabel.value
            var currentDisLabel = (AppPreferences.getInstance(this@DGMService).holder as SharedPreferences).getString("DISLabel", "")
            Logger2.debug(
                "DGMService", "_handle_quareria_system_options: old DISLabel=" + currentDisLabel +
                        ", DISLabel=" + newDISLabel
            )
            // A changed label is stored trimmed, and the screen is told with StatusEventTask code
            // 7.
            if (!currentDisLabel.equals(newDISLabel)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: DISLabel is different")
                val prefs = AppPreferences.getInstance(this)
                prefs.putStringPref("DISLabel", newDISLabel.trim { it <= ' ' })
                Logger2.verbose("DGMService", "onDISLabelChange")
                Handler(Looper.getMainLooper()).post(
                    StatusEventTask(
                        this,
                        7
                    )
                )
            }
        }
        val webModulesUser = module.getLauncherSystemOption("WebModulesUser")
        if (webModulesUser != null) {
            val module = moduleRegistry!!.getModule("API") as ApiModule?
            if (module != null) module.onDataUpdated(webModulesUser)
        }
        val format = module.getLauncherSystemOption("WaveformsFormatString")
        if (format != null) {
            val module = moduleRegistry!!.getModule("Waveform") as WaveformModule?
            if (module != null) module.onDataUpdated(format)
        }
        val userReconnectTimeout = module.getLauncherSystemOption("UserReconnectTimeout")
        if (userReconnectTimeout != null) {
            val module = moduleRegistry!!.getModule("User") as UserModule?
            if (module != null) module.onDataUpdated(userReconnectTimeout)
        }
        val temperatureScale = module.getLauncherSystemOption("TemperatureScale")
        if (temperatureScale != null) {
            val module = moduleRegistry!!.getModule("OCR") as OCRModule?
            if (module != null) module.onDataUpdated(temperatureScale)
        }
        val patientCodeSearchType = module.getLauncherSystemOption("PatientCodeSearchType")
        if (patientCodeSearchType != null) {
            val newPatientCodeSearchType = patientCodeSearchType.value
            var currentPatientCodeSearchType =
                (AppPreferences.getInstance(this).holder as SharedPreferences).getString("PatientCodeSearchType", "")
            Logger2.debug(
                "DGMService",
                "_handle_quareria_system_options: old PatientCodeSearchType=" + currentPatientCodeSearchType +
                        ", PatientCodeSearchType=" + newPatientCodeSearchType
            )
            if (!currentPatientCodeSearchType.equals(newPatientCodeSearchType)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: PatientCodeSearchType is different")
                val prefs = AppPreferences.getInstance(this@DGMService)
                prefs.setPatientCodeSearchType(newPatientCodeSearchType)
            }
        }
        val badgeLogin = module.getLauncherSystemOption("EnableBadgeLogin")
        if (badgeLogin != null) {
            val module = moduleRegistry!!.getModule("User") as UserModule?
            if (module != null) module.onDataUpdated(badgeLogin)
        }
        val techFilter = module.getLauncherSystemOption("BadgeLoginTechFilter")
        if (techFilter != null) {
            val module = moduleRegistry!!.getModule("User") as UserModule?
            if (module != null) module.onDataUpdated(techFilter)
        }
        val waveformsOrdering = module.getLauncherSystemOption("WaveformsSortingList")
        if (waveformsOrdering != null) {
            val module = moduleRegistry!!.getModule("Waveform") as WaveformModule?
            if (module != null) module.onDataUpdated(waveformsOrdering)
        }
        val randomPin = module.getLauncherSystemOption("RandomBadgePinAssignment")
        if (randomPin != null) {
            val module = moduleRegistry!!.getModule("User") as UserModule?
            if (module != null) module.onDataUpdated(randomPin)
        }
        val autoEnableMyPatients = module.getLauncherSystemOption("AutoEnableMyPatients")
        if (autoEnableMyPatients != null) {
            // new value
            val value = autoEnableMyPatients.value
            // current value
            val currentValue = AppPreferences.getInstance(this).getAutoEnableMyPatients()
            Logger2.debug(
                "DGMService",
                "_handle_quareria_system_options: old AutoEnableMyPatients=" + currentValue + ", AutoEnableMyPatients=" + value
            )
            // On a change the value is stored. When the bootstrap is done and the value is "1",
            // changeMyBedStatusAll(true) is sent at once, and the screen hears of the change
            // either way.
            if (!currentValue.equals(value)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: AutoEnableMyPatients is different")
                AppPreferences.getInstance(this@DGMService).setAutoEnableMyPatients(value)
                if (isBootstrapCompleted() && value == "1") {
                    changeMyBedStatusAll(true)
                }
                onAutoEnableMyPatients(value)
            }
        }
        val distributor = module.getLauncherSystemOption("DistributorInformation")
        // The server value is normalized before it is compared with the stored one, so only a real
        // change is written.
        if (distributor != null) {
            // new value
            val value = TextToastUtils.normalize(distributor.value)
            // current value
            val currentValue = QuareriaSettings.getInstance(this@DGMService).getDistributorInformation()
            Logger2.debug(
                "DGMService",
                "_handle_quareria_system_options: old DistributorInformation=" + value + ", DistributorInformation=" + currentValue
            )
            if (!currentValue.equals(value)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: DistributorInformation is different")
                QuareriaSettings.getInstance(this@DGMService).setDistributorInformation(value)
            }
        }
        val theme = module.getLauncherSystemOption("WaveformsTheme")
        if (theme != null) {
            val module = moduleRegistry!!.getModule("Waveform") as WaveformModule?
            if (module != null) module.onDataUpdated(theme)
        }
        val shareMode = module.getLauncherSystemOption("ShareMode")
        if (shareMode != null) {
            // new value
            val shareModeValue = shareMode.value
            // current value
            val currentShareMode = (AppPreferences.getInstance(this).holder as SharedPreferences).getString("ShareMode", "0")
            Logger2.debug(
                "DGMService",
                "_handle_quareria_system_options: old ShareMode=" + currentShareMode + ", ShareMode=" + shareModeValue
            )
            // ShareMode defaults to "0"; a change is stored and passed to the screen through
            // notifyShareMode.
            if (!currentShareMode.equals(shareModeValue)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: PatientCodeSearchType is different")
                AppPreferences.getInstance(this@DGMService).setShareMode(shareModeValue)
                notifyShareMode(shareModeValue)
            }
        }
        val patientNameFormatString = module.getLauncherSystemOption("PatientNameFormatString")
        if (patientNameFormatString != null) {
            val currentValue = (AppPreferences.getInstance(this).holder as SharedPreferences)
                .getString("PatientNameFormatString", "")
            val newValue = patientNameFormatString.value
            if (newValue != null && !newValue.equals(currentValue)) {
                AppPreferences.getInstance(this).setPatientNameFormatString(
                    patientNameFormatString.value
                )
                this.onPatientFormatChange()
            }
        }
        val enabledSysOption = module.getLauncherSystemOption("EnableAvailability")
        // Applied on every pass, changed or not: "1" enables and any other value disables, and the
        // screen is told each time.
        if (enabledSysOption != null && enabledSysOption.value != null) {
            Log.d("ENABLE_AVAILABILITY_RTV", "handle_system_options")
            val enable = enabledSysOption.value == "1"
            QuareriaSettings.getInstance(applicationContext).setEnableAvailability(enable)
            onEnableAvailability(enable)
        }
        val showDISLabelSysOption = module.getLauncherSystemOption("ShowDISLabel")
        if (showDISLabelSysOption != null) {
            val showDISLabel = (showDISLabelSysOption.value == "1")
            val preferences = AppPreferences.getInstance(this).holder as SharedPreferences
            val oldShowDISLabel = preferences.getBoolean("ShowDISLabel", false)
            Logger2.debug(
                "DGMService", "_handle_quareria_system_options: old ShowDISLabel=" + oldShowDISLabel +
                        ", ShowDISLabel=" + showDISLabel
            )
            if (oldShowDISLabel != showDISLabel) {
                Logger2.info("DGMService", "_handle_quareria_system_options: ShowDISLabel is different")
                val prefs = AppPreferences.getInstance(this)
                prefs.setShowDISLabel(showDISLabel)
                this@DGMService.notifyShowDISLabelChange(
                    showDISLabel
                )
            }
        }
        val myPatientMode = module.getLauncherSystemOption("MyPatientMode")
        // The presence of the option alone triggers the notice; getMyPatientsMode reads its value
        // when needed.
        if (myPatientMode != null) {
            this@DGMService.notifyMyPatientModeChange()
        }
        val waveformsLimits = module.getLauncherSystemOption("WaveformsLimits")
        if (waveformsLimits != null) {
            val newValue = waveformsLimits.value
            Logger2.debug("DGMService", "_handle_quareria_system_options: WaveformsLimits=$newValue")
            val prefs = AppPreferences.getInstance(this)
            // Stored without a change check or a notice.
            prefs.setWaveformsLimits(newValue)
        }
        val showUserLastLogin = module.getLauncherSystemOption("ShowUserLastLogin")
        if (showUserLastLogin != null) {
            val newValue = showUserLastLogin.value
            Logger2.debug("DGMService", "_handle_quareria_system_options: ShowUserLastLogin=$newValue")
            val prefs = AppPreferences.getInstance(this)
            prefs.setShowUserLastLogin(newValue)
        }
        val navigationBarConfiguration = module.getLauncherSystemOption("NavigationBarConfiguration")
        if (navigationBarConfiguration != null) {
            val newValue = navigationBarConfiguration.value
            Logger2.debug("DGMService", "_handle_quareria_system_options: NavigationBarConfiguration=$newValue")
            val prefs = AppPreferences.getInstance(this)
            prefs.setNavigationBarConfiguration(newValue)
            // Stored, and the screen told, on every pass.
            this.notifyNavigationConfigChange()
        }
        val showRackDevice = module.getLauncherSystemOption("ShowRackDevice")
        if (showRackDevice != null) {
            val newValue = showRackDevice.value
            Logger2.debug("DGMService", "_handle_quareria_system_options: ShowRackDevice=$newValue")
            val prefs = AppPreferences.getInstance(this)
            prefs.setShowRackDevice(newValue)
            // Stored on every pass; the screen is told through NavigationEventTask with code 1.
            this.onShowRackVisibilityChange()
        }
    }

    /**
     * Posts NavigationEventTask with code 1 to the main looper.
     */
    fun onShowRackVisibilityChange() {
        Logger2.verbose(TAG, "onShowRackVisibilityChange")
        Handler(Looper.getMainLooper()).post(NavigationEventTask(this, 1))
    }

    /**
     * Same as onUserUniteAssignmentsReceived but with code 1; the map must be a LinkedHashMap or
     * the cast throws.
     */
    override fun onUpdateUserUniteAssignmentsReceived(updatedAssignments: Map<*, *>) {
        Logger2.verbose(TAG, "updateUserUniteAssignmentsReceived")
        val exec = ContextCompat.getMainExecutor(applicationContext)
        val task = DomainUpdateTask(
            this,
            updatedAssignments as LinkedHashMap<*, *>,
            1
        )
        exec.execute(task)
    }

    /**
     * Resets everything tied to the session: anonymousRequestStarted, currentUserId, the bootstrap
     * flags and stamps, the demo timer and the modules. It then picks the notification, adds 1 to
     * retryCount, posts DisconnectTask with code 1, decides on a reconnect and marks the widgets
     * offline.
     */
    override fun onDisconnected(error: ErrorInfo?) {
        EventRecorder.recordEvent(
            Event(EventType.SERVICE)
                .addTag(Tag.EVENT, "DISCONNECTED")
        )
        anonymousRequestStarted = false
        currentUserId = ""
        connectionManager?.destroySingleClient()
            ?: Logger2.debug(TAG, "onDisconnected: no connection manager found")

        bootstrapCompleted = false
        bootstrapStartedAt = -1
        // Back at -1, the next demo check shows its notice at once.
        lastEventTime = -1
        anonymousPermissionsTime = -1
        moduleRegistry?.resetModules()
        DGMClinicalLogHelper.getInstance(this).tearDown()

        Logger2.warn(TAG, String.format("onDisconnected: RUNNING=%s, MuteModeOn=%s, error=%s", isServiceRunning, connected, error))
        // Sound is used only when not muted, when retryCount is not 0, and when
        // DisableDisconnectionNotification is off. Example: right after onConnected retryCount is
        // 0, so the first drop is quiet; a second drop while reconnecting, with retryCount 1,
        // sounds.
        if (!connected && retryCount != 0 && !(AppPreferences.getInstance(this).holder as SharedPreferences).getBoolean("DisableDisconnectionNotification", false)) {
            // From API 26 the error text goes into the display message; older versions update the
            // notification with sound and vibration.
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
        // Communication and APK-update notifications are cleared on every disconnect.
        Logger2.verbose("a", "clearOptionalNotifications")
        notifier.clearCommunicationNotification()
        notifier.clearApkUpdateNotification()
        retryCount++
        Handler(Looper.getMainLooper()).post(DisconnectTask(this, error, 1))

        // A null error is treated as a deliberate disconnect and is never retried. A reconnect is
        // also skipped once isServiceRunning is false, so a stopped service does not wake itself up.
        if (error == null || !isServiceRunning) {
            Logger2.debug(TAG, "onDisconnected: DEBUG: reconnect not scheduled")
        } else {
            scheduleReconnectDefault()
        }
        // mark the widgets as offline
        DGMWidgetManager.getInstance(this).broadcastToAllWidgets(getString(R.string.offline))
    }

    /**
     * Cancels the pending alarm and sends the same receiver broadcast right away.
     */
    fun reconnectImmediately() {
        Logger2.verbose(TAG, "reconnectImmediately")
        cancelReconnect()
        sendBroadcast(
            Intent(
                this,
                DGMReconnectReceiver::class.java
            )
        )
    }

    /**
     * After the My Patients status is set, every DGMBaseDomainModule is refreshed; nothing happens
     * on error or without a registry.
     */
    override fun onResult(error: ServerError?) {
        Logger2.verbose(TAG, "onSetMyPatientsStatus: error=$error")
        val modulesMgr = moduleRegistry ?: return
        if (error != null) return
        for (module in modulesMgr.modules) {
            if (module is DGMBaseDomainModule) {
                module.onRefreshed()
            }
        }
    }

    /**
     * Decides whether a bed's notification is shown. When the Communication module holds any
     * active alarm, filtered id or pending id, its shouldShow decides alone. Otherwise, while the
     * My Patients priority is active, the filter ordinal picks the beds that pass: 1 mine, 2 mine
     * or unassigned, 3 mine or disconnected, 4 any of those, others all. Example: ordinal 2 with
     * an unassigned bed that is not mine passes.
     */
    fun isAllowedByFilter(nData: BedInfo?): Boolean {
        // Requires a Communication module, since the non-null cast throws without one; the first
        // branch also needs a non-null bed.
        val commModule = moduleRegistry!!.getModule("Communication") as CommunicationModule
        if (commModule.activeAlarms.size > 0 || commModule.filteredIds.size > 0 || commModule.pendingIds.size > 0) {
            return commModule.shouldShow(nData!!.id)
        }

        val filter = getMyPatientsMode()
        val priority = getMyPatientOptionStatus()
        var result = false

        if (nData == null) {
            Logger2.warn(
                TAG,
                "_isAllowedByFilter: WARN: Could not show notification, bedData is null!"
            )
            return false
        }

        if (priority.isActive()) {
            // getMyPatientsMode must return a filter here, or the !! throws.
            result = when ((filter!!.target as PatientFilter).ordinal) {
                1 -> {
                    nData.assignedToMe
                }

                2 -> {
                    nData.assignedToMe || nData.isUnassigned()
                }

                3 -> {
                    nData.assignedToMe || nData.isDisconnected()
                }

                4 -> {
                    // includi anche i non assegnati
                    nData.assignedToMe || nData.isDisconnected() || nData.isUnassigned()
                }

                else -> {
                    // non discrimino la notifica
                    true
                }
            }

            if (!result) {
                val debug = "BedData: {id: ${nData.id}, isMine: ${nData.assignedToMe}, isInCharge: ${(nData.assignedToMe || nData.assignedToOthers)}, isInChargeDisconnected: ${nData.inChargeDisconnected}, isUnAssigned: ${nData.isUnassigned()}, isUnAttended: ${nData.isDisconnected()}, isAssignedToOthers: ${nData.assignedToOthers}}"
                Logger2.debug(TAG, "_isAllowedByFilter: ret=$result, DEBUG INFO: $debug")
            }
        } else {
            result = true
        }
        return result
    }

    /**
     * Samples wifi and mobile state on each check-service run. The wifi level comes from
     * calculateSignalLevel with 100 levels, so 0 to 99, and is 0 without a connection; a change
     * goes to onProgress. Poor and strong signal use the enabled flag as hysteresis around
     * SignalLimit: with limit 30, a level of 25 calls onStart2 once, 28 calls nothing, and 40
     * calls onFinished.
     */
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
                WifiManager.calculateSignalLevel(connectionInfo.rssi, 100)
            } else {
                0
            }
        }
        val signalLevel = wifiTracker.counter
        if (signalLevel.get() != level) {
            signalLevel.set(level)
            val listener = wifiTracker.service
            if (listener != null) {
                listener.onProgress(signalLevel.get())
            } else {
                Logger2.warn("g", "checkSignal::onWifiSignalChange: no listener attached on this event")
            }
        }
        // The poor-signal logic stays off until SignalLimit sets a positive threshold.
        if (wifiTracker.value > 0) {
            if (signalLevel.get() <= wifiTracker.value && !wifiTracker.enabled) {
                wifiTracker.enabled = true
                val listener = wifiTracker.service
                if (listener != null) {
                    listener.onStart2()
                } else {
                    Logger2.warn("g", "checkSignal::onWifiSignalPoor: no listener attached on this event")
                }
            } else if (signalLevel.get() > wifiTracker.value && wifiTracker.enabled) {
                wifiTracker.enabled = false
                val listener = wifiTracker.service
                if (listener != null) {
                    listener.onFinished()
                } else {
                    Logger2.warn("g", "checkSignal::onWifiSignalStrong: no listener attached on this event")
                }
            }
        }

        val holder = mobileInfoHolder!!
        val applicationContext = applicationContext
        Logger2.verbose("a", String.format("getMobileInfo: deviceHasMobile=%s, context=%s", holder.secondary as Boolean?, applicationContext))
        val mobileInfo = BatteryStatus()
        // Whether the device has mobile radio is probed once and cached in holder.second;
        // getNetworkInfo(0) asks for ConnectivityManager.TYPE_MOBILE.
        if (holder.secondary as Boolean? == null) {
            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val hasMobile = connectivityManager != null && connectivityManager.getNetworkInfo(0) != null
            holder.secondary = hasMobile
            mobileInfo.hasMobile = hasMobile
        }
        mobileInfo.hasMobile = holder.secondary as Boolean
        mobileInfo.unavailable = false
        val hasMobile = mobileInfo.hasMobile
        val service = holder.primary as DGMService?
        if (!hasMobile) {
            // A device without a mobile radio is reported as unavailable at once.
            mobileInfo.unavailable = true
            service!!.onMobileNetworkInfo(mobileInfo)
            return
        }
        mobileInfo.operatorInfo = DeviceUtils.getCarrierName(applicationContext)
        val activeNetworkInfo = (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo
        // Type 1 is ConnectivityManager.TYPE_WIFI.
        mobileInfo.wifiConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.type == 1
        mobileInfo.connected = TaskDispatcher.isMobileDataConnected(applicationContext)
        if (mobileInfo.connected) {
            val networkInfo = (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                val type = networkInfo.type
                val subtype = networkInfo.subtype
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
        // Cell information needs location permission: from API 29 fine location, and coarse
        // location in any case. Without it, the report goes out without a signal level.
        val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (Build.VERSION.SDK_INT >= 29 && !PermissionUtils.hasPermission(applicationContext, "android.permission.ACCESS_FINE_LOCATION")) {
            service!!.onMobileNetworkInfo(mobileInfo)
            return
        }
        if (!PermissionUtils.hasPermission(applicationContext, "android.permission.ACCESS_COARSE_LOCATION")) {
            service!!.onMobileNetworkInfo(mobileInfo)
            return
        }
        // SIM state 5 is TelephonyManager.SIM_STATE_READY; any other state marks the radio
        // unavailable, but reading goes on.
        if (telephonyManager != null && telephonyManager.simState != 5) {
            mobileInfo.unavailable = true
        }
        val allCellInfo = telephonyManager!!.allCellInfo ?: return
        // The first registered GSM, WCDMA or LTE cell supplies the level, from 0 to 4; when none
        // matches, 0 is reported.
        for (info in allCellInfo) {
            if (info.isRegistered) {
                if (info is CellInfoGsm) {
                    mobileInfo.signalLevel = info.cellSignalStrength.level
                    service!!.onMobileNetworkInfo(mobileInfo)
                    return
                }
                if (info is CellInfoWcdma) {
                    mobileInfo.signalLevel = info.cellSignalStrength.level
                    service!!.onMobileNetworkInfo(mobileInfo)
                    return
                }
                if (info is CellInfoLte) {
                    mobileInfo.signalLevel = info.cellSignalStrength.level
                    service!!.onMobileNetworkInfo(mobileInfo)
                    return
                }
            }
        }
        mobileInfo.signalLevel = 0
        service!!.onMobileNetworkInfo(mobileInfo)
    }

    /**
     * Cancels both the PendingIntent and any alarm holding it. createReconnectIntent returns an
     * equal intent, so the match reaches the alarm that scheduleReconnect set.
     */
    fun cancelReconnect() {
        Logger2.verbose(TAG, "cancelReconnect")
        val intent = createReconnectIntent()
        val alarmMgr = getSystemService(ALARM_SERVICE) as AlarmManager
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
            val dispatcher = connectivityHelper
            if (hasUniteEnabled() && dispatcher != null) {
                dispatcher.loadCurrentUser()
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
                    userLoginDispatcher?.let { store ->
                        var openId: String
                        try {
                            val userModule = store.secondary as UserModule
                            openId = userModule.lastUserId
                        } catch (e: Exception) {
                            Logger2.warn("a", e.message)
                            openId = ""
                        }

                        val service = store.primary as DGMService?
                        if (service != null) {
                            Log.d(TAG, "Open ID Login call")
                            var idx = 0
                            // The stored OIDC data is used only if it holds a non-whitespace
                            // character. At the first such character, a login goes out when the
                            // User module has a start time pending and no session, and the method
                            // returns either way. Example: "   " sends nothing.
                            while (idx < openId.length) {
                                val codePoint = openId.codePointAt(idx)
                                if (!Character.isWhitespace(codePoint)) {
                                    val userModule = service.moduleRegistry!!.getModule("User") as UserModule?
                                    if (userModule != null && userModule.isStartTimePending && !userModule.hasSession()) {
                                        service.loginViaOidc(openId)
                                    }
                                    return
                                }
                                idx += Character.charCount(codePoint)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Logger2.verbose(TAG, "onBind: intent=$intent")
        return serviceHelper
    }


    /**
     * Runs once the socket is up. It resets retryCount, tells the modules, and draws the
     * notification: the normal one with the session when the domain is available, the status
     * variant otherwise. It then sends the authorization request that starts the bootstrap, and
     * unmutes.
     */
    override fun onConnected() {
        Logger2.info(TAG, "onConnected")
        val bound = boundActivity
        if (bound != null) {
            (bound as DGMServiceListener).onConnected()
        }
        EventRecorder.recordEvent(
            Event(EventType.SERVICE)
                .addTag(Tag.EVENT, "CONNECTED")
        )
        retryCount = 0
        for (moduleBase in moduleRegistry!!.modules as ArrayList<ModuleBase>) {
            moduleBase.onConnected()
        }
        if (isDomainAvailable()) {
            val userModule = moduleRegistry!!.getModule("User") as UserModule?
            if (userModule != null) {
                val session = userModule.session
                val notifier = alarmNotifier!!
                if (session != null) {
                    notifier.secondaryMessage = session.displayName
                    notifier.primaryMessage = session.abbrev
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
        Logger2.verbose(TAG, "doAuthorizationRequest")
        if ((moduleRegistry!!.getModule("Auth") as AuthModule?) != null) {
            val id = deviceId
            val type = DeviceUtils.getDeviceType()
            val storedLanguage = (AppPreferences.getInstance(this).holder as SharedPreferences).getString("DeviceLanguage", "")
            // The locale is the stored DeviceLanguage, or when that is empty the language part of
            // the default locale: "en_US" gives "en".
            val lang = if (storedLanguage!!.isEmpty()) Locale.getDefault().toString().split("_")[0] else storedLanguage
            // Both stamps start here; onDomainPatientsCompleted measures the bootstrap duration
            // from bootstrapStartedAt.
            bootstrapStartedAt = System.currentTimeMillis()
            anonymousPermissionsTime = System.currentTimeMillis()
            sendMessageAsync(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Auth</SourceModule><DestinationModule>AuthorizationManager</DestinationModule><Command>ClientAuthorization_RQ</Command><Body><ClientInfo><DeviceID><![CDATA[%s]]></DeviceID><DeviceType><![CDATA[%s]]></DeviceType><Locale><![CDATA[%s]]></Locale><AppVersion>%s</AppVersion></ClientInfo></Body></MobileMessage>", id, type, lang, 1101000000.toString()))
        }
        setDisconnectMuteMode(false)
    }

    /**
     * Final teardown. It clears LED alerts, posts the service-stopped notification and runs
     * terminateService(true) when still running, leaving any reconnect alarm. It then detaches
     * wifi tracking, unregisters the battery and auth receivers and disconnects the external
     * client. Last, it clears the login helpers and flags, the routing table and the module
     * registry, closes the crash database and detaches from the application.
     */
    override fun onDestroy() {
        Logger2.debug(TAG, "onDestroy")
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
        alarmNotifier!!.createServiceStopWorkingNotification(getString(R.string.service_closed))

        if (isServiceRunning) {
            terminateService(true)
        }
        Logger2.verbose(TAG, "stopWifiSignalTracking")
        clockHelper!!.let {
            it.service = null
            it.attachContext(null)
            clockHelper = null
        }
        Logger2.verbose(TAG, "stopBatteryLevelTracking")
        batteryReceiver?.let {
            EventRecorder.stopTrackingFor("CHARGE_EVENT_ID", null)
            it.pendingService!!.unregisterReceiver(it)
            it.pendingService = null
            it.service = null
            // The receiver's static state goes back to its defaults (limit 0, level 100, first
            // event pending), so a later start begins fresh.
            DGMBatteryReceiver.lowestLevel = 0
            DGMBatteryReceiver.lastLevel = 100
            DGMBatteryReceiver.firstEvent = true
            DGMBatteryReceiver.charging = false
            DGMBatteryReceiver.wasCharging = false
            batteryReceiver = null
        } ?: Logger2.warn(TAG,
            "stopBatteryLevelTracking: WARN: missing batterymanager but wanted to stop it!"
        )
        alarmNotifier?.releaseNotificationManager()

        authStateReceiver?.let { receiver ->
            val ctx = applicationContext
            try {
                ctx.unregisterReceiver(receiver)
                // reset dell'handler
                AuthStateReceiver.authenticated = null
            } catch (_: IllegalArgumentException) {
                // do nothing
            }
            authStateReceiver = null
        }

        connectivityHelper?.let {
            it.first = null
            it.second = null
            connectivityHelper = null
        }
        if (isServiceStarting) {
            isServiceStarting = false
        }

        mdaClientHolder?.let { notch ->
            notch.holder = null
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
        userLoginDispatcher?.let {
            it.primary = null
            userLoginDispatcher = null
        }
        if (availabilityPending) {
            availabilityPending = false
        }

        cache!!.receivers.clear()
        cache = null
        moduleRegistry!!.release()
        moduleRegistry = null

        val helper = CrashDatabase.getInstance(this)
        val instance = CrashDatabase.instance!!
        val helperDb = instance.database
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
        app.service = null
    }

    override fun onRebind(intent: Intent?) {
        Logger2.verbose(TAG, "onRebind: intent=$intent")
        super.onRebind(intent)
    }

    /**
     * Every start takes a count on the wake lock and answers a disconnection swipe at once. When
     * the service is not running it runs the first-start setup, and it then passes any "message"
     * extra to handleMessage, which takes over the lock. START_STICKY asks the system to recreate
     * the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val context: Context = applicationContext

        val wakeLock: PowerManager.WakeLock = synchronized(this) {
            var wl = this.wakeLock
            if (wl == null) {
                val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DGMService:Service")
                wl.setReferenceCounted(true)
                this.wakeLock = wl
            }
            wl
        }

        // Every start command takes its own count on the lock, matched by the release on its
        // return path.
        wakeLock.acquire()


        Logger2.verbose(
            "DGMService",
            String.format("onStartCommand: isServiceRunning=%s, intent=%s", isServiceRunning, intent)
        )

        // A disconnection swipe only redraws the notification: no setup runs, and the lock is
        // released before returning.
        if (intent != null && intent.hasExtra("message")) {
            val message = intent.getStringExtra("message")

            if (message != null && message.equals(
                    "com.dorsaza.app.digistatmobile.dgm_disconnect_status_swipe",
                    ignoreCase = true
                )
            ) {
                Logger2.debug("DGMService", "handleMessage: disconnection swipe")
                ShareHelper.createNotificationHelper(this.applicationContext).refreshServiceNotification()
                wakeLock.release()
                return Service.START_STICKY
            }
        }



        // The one-time setup; later starts go straight to message handling.
        if (!isServiceRunning) {
            retryCount = 0 // reset on new service

            // Esegui il controllo della versione
            val versionContext = applicationContext
            val versionHolder = ContextHolder(versionContext, 0)
            versionHolder.payload = null
            val apkVersionPrefs = versionHolder.getContext().getSharedPreferences("QuareriaMobileAPKVersion", 0)
            versionHolder.payload = apkVersionPrefs
            apkVersionPrefs.getString("OldVersion", "")
            // The stored CurrentVersion is compared with the built-in one. A difference saves the
            // old value as OldVersion and logs the update, and an empty value is treated as a
            // fresh install of the current version.
            var currentVersion: String = (versionHolder.payload as SharedPreferences).getString("CurrentVersion", "")!!
            if (!"11.1.0.0".equals(currentVersion, ignoreCase = true)) {
                val editor = (versionHolder.payload as SharedPreferences).edit()
                if (currentVersion.isEmpty()) {
                    currentVersion = "11.1.0.0"
                }
                editor.putString("OldVersion", currentVersion)
                editor.putString("CurrentVersion", "11.1.0.0")
                editor.apply()
                if (!currentVersion.equals("11.1.0.0", ignoreCase = true)) {
                    StringLogger.logConcat("Version updated from ", currentVersion, " to 11.1.0.0", "DGMService")
                } else {
                    Logger2.verbose("DGMService", "New version installed: 11.1.0.0")
                }
            }

            if (DeviceUtils.isMycoFamily()) {
                AlertLedManager.initialize(applicationContext)
                val log = Logger2.getInstance(applicationContext)
                val mycoLogger = MycoLogger.startLogging(applicationContext)
                log.listeners.put("Myco3Target", mycoLogger)
            }

            Logger2.info("DGMService", "onStartCommand: VERSION_NAME=11.1.0.0, HAS_UNITE_LAUNCHER=" + CommonToastUtils.hasUniteLauncher(this))

            val app: DGMApp = this.application as DGMApp
            Logger2.debug("DGMApp", "setServiceInstance: objService=" + javaClass.simpleName)
            app.service = this

            // Inizializza wifi signal tracking
            Logger2.verbose("DGMService", "startWifiSignalTracking")
            // counter starts at -1 so the first sample counts as a change, and value starts at -1
            // so poor-signal checks stay off until SignalLimit arrives.
            val serviceStatus = ServiceStatus(this)
            serviceStatus.counter = AtomicInteger(-1)
            AtomicBoolean(true)
            serviceStatus.value = -1
            serviceStatus.enabled = false
            serviceStatus.service = this
            clockHelper = serviceStatus

            // --- registro battery receiver ---
            val dgmBatteryReceiver = DGMBatteryReceiver()
            dgmBatteryReceiver.service = this
            dgmBatteryReceiver.pendingService = this
            this.batteryReceiver = dgmBatteryReceiver
            // Limit from the preferences, 15 when unset; handleSystemOptions later applies the
            // server value.
            var configuredLowestLevel: Int = (AppPreferences.getInstance(this).holder as SharedPreferences).getInt("BatteryLimit", 15)
            if (DGMBatteryReceiver.lowestLevel != configuredLowestLevel) {
                DGMBatteryReceiver.lowestLevel = configuredLowestLevel
            }
            val registeredReceiver = this.batteryReceiver!!
            // ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered right
            // after registration.
            registeredReceiver.pendingService.registerReceiver(
                registeredReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )


            alarmNotifier = ShareHelper.createNotificationHelper(this.applicationContext)


            // Controllo se disabilitare la crittografia dei socket
            val property = System.getProperty("settings.disable_socket_crypt", null)
            Logger2.verbose("a", "read key=settings.disable_socket_crypt, value=" + property)
            // Socket encryption stays on unless CommonToastUtils.isTrue accepts the system property
            // value. The flag is read once, so later changes to the property do not affect it.
            socketEncryptionEnabled = !CommonToastUtils.isTrue(property)
            connectionManager = ConnectionManager(this, this, socketEncryptionEnabled)

            // Alarm notifier: it starts with vibration and alerts off and sound on, and
            // handleSystemOptions later applies the configured values.
            val notifier = AlertNotifier(this)
            notifier.highlighter = null
            notifier.notifyChannelMap = HashMap()
            notifier.notificationChannelMap = HashMap()
            notifier.comparator = KindComparator(24)
            notifier.notificationChannelFactory = null
            notifier.vibrationEnabled = false
            notifier.alertsEnabled = false
            notifier.soundEnabled = true
            notifier.customColorDisabled = false
            val channelContext = (notifier.holder as DGMService).applicationContext
            val helper = NotificationChannelHelper(channelContext)
            helper.notificationManager = null
            helper.ttsEngine = null
            helper.soundPlayer = null
            helper.vibrationHelper = null
            helper.notifier = notifier
            helper.notificationManager = (notifier.holder as DGMService).applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifier.notificationChannelFactory = helper

            // Crea i gruppi e i canali di notifica degli allarmi
            if (!FileUtils.isChannelUnsupported(helper.getContext())) {
                // Channel groups and channels are created only where the platform supports them;
                // group descriptions are added from API 28.
                if (!FileUtils.isChannelUnsupported(helper.getContext())) {
                    var group = helper.createChannelGroup(helper.getContext().getString(2131952478), helper.getContext().getString(2131952483))
                    if (FileUtils.isSdkAtLeast(
                            helper.getContext(),
                            Build.VERSION_CODES.P
                        )
                    ) {
                        group.setDescription(String.format(helper.getContext().getString(2131952473), helper.getContext().getString(2131951688)))
                    }
                    helper.notificationManager!!.createNotificationChannelGroup(group)

                    group = helper.createChannelGroup(helper.getContext().getString(2131952475), helper.getContext().getString(2131952480))
                    if (FileUtils.isSdkAtLeast(helper.getContext(), Build.VERSION_CODES.P)) {
                        group.setDescription(String.format(helper.getContext().getString(2131952471), helper.getContext().getString(2131951688)))
                    }
                    helper.notificationManager!!.createNotificationChannelGroup(group)

                    group = helper.createChannelGroup(helper.getContext().getString(2131952479), helper.getContext().getString(2131952484))
                    if (FileUtils.isSdkAtLeast(helper.getContext(), Build.VERSION_CODES.P)) {
                        group.setDescription(helper.getContext().getString(2131952474))
                    }
                    helper.notificationManager!!.createNotificationChannelGroup(group)

                    group = helper.createChannelGroup(helper.getContext().getString(2131952477), helper.getContext().getString(2131952482))
                    if (FileUtils.isSdkAtLeast(helper.getContext(), Build.VERSION_CODES.P)) {
                        group.setDescription(helper.getContext().getString(2131952472))
                    }
                    helper.notificationManager!!.createNotificationChannelGroup(group)

                    group = helper.createChannelGroup(helper.getContext().getString(2131952475), helper.getContext().getString(2131952480))
                    if (FileUtils.isSdkAtLeast(helper.getContext(), Build.VERSION_CODES.P)) {
                        group.setDescription(String.format(helper.getContext().getString(2131952471), helper.getContext().getString(2131951688)))
                    }
                    helper.notificationManager!!.createNotificationChannelGroup(group)

                    group = helper.createChannelGroup(helper.getContext().getString(2131952476), helper.getContext().getString(2131952481))
                    if (FileUtils.isSdkAtLeast(helper.getContext(), Build.VERSION_CODES.P)) {
                        group.setDescription(String.format(helper.getContext().getString(2131952471), helper.getContext().getString(2131951688)))
                    }
                    helper.notificationManager!!.createNotificationChannelGroup(group)
                }

                if (!FileUtils.isChannelUnsupported(helper.getContext())) {
                    // The first channel has lights, vibration, sound and badge removed, high
                    // importance and public lock-screen visibility.
                    var channel = helper.createChannel(helper.getContext().getString(2131952478), helper.getContext().getString(2131952443), helper.getContext().getString(2131952460))
                    val ttsAnnouncement = helper.getContext().getString(2131952425)
                    if (!FileUtils.isChannelUnsupported(helper.getContext())) {
                        if (ttsAnnouncement != null && !ttsAnnouncement.isEmpty()) {
                            channel.setDescription(ttsAnnouncement)
                        }
                        AndroidCompatHelper.clearLightColor(channel)
                        AndroidCompatHelper.disableLights(channel)
                        AndroidCompatHelper.clearVibrationPattern(channel)
                        AndroidCompatHelper.disableVibration(channel)
                        AndroidCompatHelper.silenceSound(channel)
                        AndroidCompatHelper.hideBadge(channel)
                        AndroidCompatHelper.setHighImportance(channel)
                        AndroidCompatHelper.setLockscreenPublic(channel)
                    }
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952478), helper.getContext().getString(2131952444), helper.getContext().getString(2131952461))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952426), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1"), ChannelSounds.alarmSound(helper.getContext()), true, false)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952478), helper.getContext().getString(2131952445), helper.getContext().getString(2131952462))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952427), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1"), ChannelSounds.alarmSound(helper.getContext()), true, false)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952478), helper.getContext().getString(2131952446), helper.getContext().getString(2131952463))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952428), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1"), ChannelSounds.alarmSound(helper.getContext()), true, false)
                    helper.notificationManager!!.createNotificationChannel(channel)
                }

                if (!FileUtils.isChannelUnsupported(helper.getContext())) {
                    var channel = helper.createChannel(helper.getContext().getString(2131952475), helper.getContext().getString(2131952454), helper.getContext().getString(2131952470))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952435), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1"), ChannelSounds.alarmSound(helper.getContext()), true, true)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952475), helper.getContext().getString(2131952439), helper.getContext().getString(2131952458))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952423), null, ChannelSounds.alarmSound(helper.getContext()), false, true)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952475), helper.getContext().getString(2131952447), helper.getContext().getString(2131952464))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952429), null, ChannelSounds.secondarySound(helper.getContext()), false, true)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952475), helper.getContext().getString(2131952441), helper.getContext().getString(2131952459))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952424), null, ChannelSounds.tertiarySound(helper.getContext()), false, true)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952475), helper.getContext().getString(2131952449), helper.getContext().getString(2131952465))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952430), null, ChannelSounds.defaultSound(helper.getContext()), false, true)
                    helper.notificationManager!!.createNotificationChannel(channel)
                }

                if (!FileUtils.isChannelUnsupported(helper.getContext())) {
                    var channel = helper.createChannel(helper.getContext().getString(2131952476), helper.getContext().getString(2131952440), helper.getContext().getString(2131952458))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952423), null, ChannelSounds.alarmSound(helper.getContext()), false, true)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952476), helper.getContext().getString(2131952448), helper.getContext().getString(2131952464))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952429), null, ChannelSounds.secondarySound(helper.getContext()), false, true)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952476), helper.getContext().getString(2131952442), helper.getContext().getString(2131952459))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952424), null, ChannelSounds.tertiarySound(helper.getContext()), false, true)
                    helper.notificationManager!!.createNotificationChannel(channel)
                }

                if (!FileUtils.isChannelUnsupported(helper.getContext())) {
                    var channel = helper.createChannel(helper.getContext().getString(2131952479), helper.getContext().getString(2131952450), helper.getContext().getString(2131952466))
                    helper.applyChannelSettings(channel, String.format(helper.getContext().getString(2131952431), helper.getContext().getString(2131951688)), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/lowinfosound"), ChannelSounds.defaultSound(helper.getContext()), false, false)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952479), helper.getContext().getString(2131952451), helper.getContext().getString(2131952467))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952432), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/lowinfosound"), ChannelSounds.alarmSound(helper.getContext()), true, false)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    val ttsAnnouncement = String.format(helper.getContext().getString(2131952433), helper.getContext().getString(2131951688))
                    channel = helper.createChannel(helper.getContext().getString(2131952479), helper.getContext().getString(2131952452), helper.getContext().getString(2131952468))
                    helper.applyChannelSettings(channel, ttsAnnouncement, Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1"), ChannelSounds.alarmSound(helper.getContext()), true, false)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952479), helper.getContext().getString(2131952453), helper.getContext().getString(2131952469))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952434), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1"), ChannelSounds.defaultSound(helper.getContext()), true, false)
                    helper.notificationManager!!.createNotificationChannel(channel)
                }

                if (!FileUtils.isChannelUnsupported(helper.getContext())) {
                    var channel = helper.createChannel(helper.getContext().getString(2131952477), helper.getContext().getString(2131952436), helper.getContext().getString(2131952455))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952420), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1"), ChannelSounds.alarmSound(helper.getContext()), true, false)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952477), helper.getContext().getString(2131952437), helper.getContext().getString(2131952456))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952421), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/gen_alarm_1"), ChannelSounds.alarmSound(helper.getContext()), true, false)
                    helper.notificationManager!!.createNotificationChannel(channel)

                    channel = helper.createChannel(helper.getContext().getString(2131952477), helper.getContext().getString(2131952438), helper.getContext().getString(2131952457))
                    helper.applyChannelSettings(channel, helper.getContext().getString(2131952422), Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/lowinfosound"), ChannelSounds.defaultSound(helper.getContext()), false, false)
                    helper.notificationManager!!.createNotificationChannel(channel)
                }
            }

            // Precarica i suoni degli allarmi (livelli 1-3 per ogni tipo, tranne "info")
            val channelHelper = notifier.notificationChannelFactory!!
            // Sounds and the vibration helper are loaded only from API 26.
            if (FileUtils.isSdkAtLeast(channelHelper.getContext(), Build.VERSION_CODES.O)) {
                val soundContext = channelHelper.getContext()
                val soundHolder = SoundPlayer(soundContext)
                channelHelper.soundPlayer = soundHolder
                val soundManager = soundHolder.helper as SoundManager
                Logger2.verbose("c", "InitSounds: start")
                for (index in 0 until 4) {
                    val level = when (index) {
                        1 -> "warning"
                        2 -> "info"
                        3 -> "low"
                        else -> "alarm"
                    }
                    // The alarm, warning and low sounds are preloaded at variant 1, and variants 2
                    // and 3 are aliased to that sound with values 1 and 2; the info level is
                    // skipped.
                    if (index != 2) {
                        val soundPath = String.format(
                            "%s/%s_%s_%d", "android.resource://com.dorsaza.app.digistatmobile/raw",
                            "gen", level, Integer.valueOf(1)
                        )
                        val uri = Uri.parse(soundPath)
                        val baseUri = Uri.parse(soundPath)
                        val lastPathSegment = baseUri.lastPathSegment
                        if (lastPathSegment != null && !lastPathSegment.isEmpty()) {
                            val sounds = soundManager.sounds
                            // A sound already in the map is not loaded again.
                            if (!sounds.containsKey(lastPathSegment)) {
                                val entry = SoundEntry()
                                val identifier = soundManager.getContext().resources
                                    .getIdentifier(baseUri.lastPathSegment + "o", "raw", soundManager.getContext().packageName)
                                entry.soundId = soundManager.soundPool.load(soundManager.getContext(), identifier, 1)
                                UriHelper.resolve(soundManager.getContext(), baseUri)
                                entry.loops = 0
                                sounds.put(lastPathSegment, entry)
                            }
                        }
                        soundManager.aliasSound(
                            Uri.parse(
                                String.format(
                                    "%s/%s_%s_%d",
                                    "android.resource://com.dorsaza.app.digistatmobile/raw", "gen", level, Integer.valueOf(2)
                                )
                            ),
                            uri, 1
                        )
                        soundManager.aliasSound(
                            Uri.parse(
                                String.format(
                                    "%s/%s_%s_%d",
                                    "android.resource://com.dorsaza.app.digistatmobile/raw", "gen", level, Integer.valueOf(3)
                                )
                            ),
                            uri, 2
                        )
                    }
                }
                soundManager.loadSound(Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/lowinfosound"))
                soundManager.loadSound(Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/empty_track"))
                val vibrationContext = channelHelper.getContext()
                channelHelper.vibrationHelper = VibrationHelper(vibrationContext)
            }

            val ttsContext = channelHelper.getContext()
            val tts = TtsEngine(ttsContext)
            tts.tts = null
            tts.progressListener = TtsProgressListener(tts)
            // TextToSpeech initialises asynchronously and reports to the engine through its init
            // listener.
            tts.tts = TextToSpeech(ttsContext, tts)
            channelHelper.ttsEngine = tts

            val sensorContext: Context = notifier.holder as DGMService
            val sensorListener = TiltSensorListener(sensorContext)
            sensorListener.service = null
            sensorListener.sensorManager = null
            sensorListener.targetSamples = 10
            sensorListener.sampleCount = 0
            sensorListener.accurateSamples = 0
            sensorListener.accuracyOk = true
            sensorListener.smoothingFactor = 0.4F
            sensorListener.smoothedAngles = null
            sensorListener.smoothedVector = null
            sensorListener.tilt = 0.0F
            sensorListener.roll = 0.0F
            sensorListener.wakeLock = null
            sensorListener.running = false
            sensorListener.sensorManager = sensorContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorListener.targetSamples = 10
            sensorListener.smoothingFactor = 0.4F
            // The tilt listener, with 10 target samples and a smoothing factor of 0.4, becomes the
            // notifier's highlighter and reports back to the notifier.
            notifier.highlighter = sensorListener
            sensorListener.service = notifier
            alarmSettings = notifier

            val cancellableTask = CancellableTask(this)
            cancellableTask.active = false
            alarmHandler = cancellableTask

            val dockMonitor = DockMonitor(this)
            dockMonitor.docked = false
            dockMonitor.enabled = false
            dockMonitor.dockReceiver = null
            this.dockMonitor = dockMonitor

            val versionModule = VersionTrackingModule(this)
            versionModule.versionTracker = null
            val checkerContext = applicationContext
            val versionChecker = SettingsStore(checkerContext)
            versionChecker.prefs = null
            val checkerPrefs = versionChecker.getContext().getSharedPreferences("UMSVersionChecker", 0)
            versionChecker.prefs = checkerPrefs
            versionChecker.firstStart = true
            versionChecker.currentVersion = FileUtils.getVersionCode(checkerContext).toInt()
            versionChecker.previousVersion = -1
            versionModule.versionTracker = versionChecker
            versionChecker.firstStart = checkerPrefs.getBoolean("firstStart", true)
            versionChecker.currentVersion = FileUtils.getVersionCode(versionChecker.getContext()).toInt()
            versionChecker.previousVersion = checkerPrefs.getInt("prevVersion", -1)
            connectionTask = versionModule

            // Starts with an empty routing table; onMessage looks up parsers in receivers by
            // destination module name.
            val commandDispatcher = CommandDispatcher(0)
            commandDispatcher.receivers = HashMap<Any?, Any?>()
            cache = commandDispatcher

            alarmFilterHolder = ResourceManager(this)

            // Holder used by checkNetworkSignals: primary is this service, and secondary caches
            // the result of the mobile radio probe.
            val taskDispatcher = TaskDispatcher(22, false)
            taskDispatcher.primary = this
            taskDispatcher.secondary = null
            mobileInfoHolder = taskDispatcher

            deviceStatus = AppRestrictionsHandler(this)

            // Dark-mode state is read from QuareriaSettings and pushed into the alarm notifier
            // after its channels, sounds and sensor exist.
            val duhNotifier = alarmSettings!!
            val duhMode = QuareriaSettings.getInstance(this.applicationContext).duhTheme
            Logger2.verbose("b", "setDUHMode: " + duhMode)
            duhNotifier.customColorDisabled = duhMode

            // Created after all the helpers above and attached to this service.
            moduleRegistry = ModuleManager(this)
            moduleRegistry!!.attachService(this)

            Logger2.verbose("DGMService", "startDASService")

            val notificationHelper = alarmNotifier!!
            val title = getString(2131951686)
            val text = getString(2131951686)
            val builderContext = notificationHelper.getContext()
            val channelId = notificationHelper.getContext().getString(2131952443)
            val notification: Notification = NotificationCompat.Builder(builderContext, channelId).setContentTitle(title)
                .setContentText(text).setSmallIcon(2131231039)
                .setLargeIcon(BitmapFactory.decodeResource(notificationHelper.getContext().resources, 2131231038)).setOngoing(true)
                .setDefaults(4).setVibrate(longArrayOf(0L)).setContentIntent(notificationHelper.createMainActivityIntent())
                .setDeleteIntent(notificationHelper.createConnectStatusIntent())
                .build()
            notification.flags = notification.flags or 0x10


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Promotes the service to the foreground with notification id 1336 on every API
                // level.
                startForeground(1336, notification)
            } else {
                startForeground(1336, notification)
            }


            // Marked running only after the foreground promotion.
            isServiceRunning = true
            initialized = true


            val scheduler = CheckServiceScheduler.getInstance(this)
            // Starts the check-service loop with KeepAliveInterval, 15000 ms unless configured.
            val keepAliveInterval: Long = (AppPreferences.getInstance(this).holder as SharedPreferences).getInt(
                "KeepAliveInterval",
                15000
            ).toLong()
            Logger2.debug("c", "setCheckServiceInterval: interval=" + keepAliveInterval)
            scheduler.delayMs = keepAliveInterval
            CheckServiceScheduler.getInstance(this).scheduleTask()


            // Removes any service-stopped notification left by an earlier onDestroy.
            alarmNotifier!!.clearServiceStopNotification()
        }

        if (intent != null && intent.hasExtra("message")) {
            val action = intent.getStringExtra("message")

            // handleMessage releases the lock or hands it to a worker thread; without a message it
            // is released here, so each start balances its acquire.
            this.handleMessage(wakeLock, action ?: "")
            return Service.START_STICKY
        } else {
            wakeLock.release()
            return Service.START_STICKY
        }
    }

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
     * Called by the system when a foreground service time limit runs out, from API 35. The service
     * asks the activity's helper to bind it again, falling back to a compat start when binding
     * throws, then stops this start id.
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

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Logger2.verbose(
            TAG,
            "onUnbind: intent=$intent"
        )
        if (boundActivity != null) {
            boundActivity = null
        }
        super.onUnbind(intent)
        return true
    }

    /**
     * With a "DEMO" authorization type, the demo notification appears at most every 30 seconds.
     * With lastEventTime 10000, a check at 35000 shows nothing, and one at 41000 shows it and
     * stamps the time. onDisconnected resets the stamp to -1, so the first check after
     * reconnecting shows it.
     */
    fun checkDemoNotification() {
        val authModule = moduleRegistry!!.getModule("Auth") as AuthModule?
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

    /**
     * Posts DispatchTask with USER_BADGE_TASK, the user and the error to the main looper.
     */
    override fun onUserBadgeSet(user: UserRef?, error: ServerError?) {
        Logger2.verbose(
            TAG,
            String.format(
                "onUserBadgeSet: error=%s",
                error ?: "null"
            )
        )
        val runnable = DispatchTask(
            this@DGMService,
            user, USER_BADGE_TASK, error
        )
        Handler(
            Looper.getMainLooper()
        ).post(runnable)
    }


    /**
     * Posts BooleanStatusTask with code 0 and the charging flag to the main looper.
     */
    override fun onBatteryChargeStatusChange(isCharging: Boolean) {
        Logger2.debug(
            TAG,
            "onBatteryChargeStatusChange: isCharging=$isCharging"
        )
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

    /**
     * Sends one stored crash record per call, the first in the pending list, and does nothing when
     * none is pending or the socket is down. The record's fields are joined into brace-delimited
     * text, Base64 encoded without line breaks and sent as WriteCrashLog_RQ. Before that, a crash
     * listener for the record is set on the Log module.
     */
    fun syncLocalStacktraces() {
        val sync = SyncExceptionStore.getInstance(
            baseContext
        )
        val exceptionsToSend = CrashDatabase.getInstance(
            sync.context
        ).exceptionsToSend
        if (exceptionsToSend.size > 0) {
            if (isConnected()) {
                Logger2.verbose(
                    TAG,
                    "checkLocalStacktraces: data found! Starting sync.."
                )
                val exceptionStore = SyncExceptionStore.getInstance(
                    baseContext
                )
                val pendingExceptions = CrashDatabase.getInstance(
                    exceptionStore.context
                ).exceptionsToSend
                Logger2.debug(
                    "b",
                    String.format(
                        Locale.getDefault(),
                        "syncDataWithServer: elements to send: %d",
                        pendingExceptions.size
                    )
                )
                if (pendingExceptions.size > 0) {
                    val first = pendingExceptions.get(0) as ExceptionRecord
                    val logModule = this.moduleRegistry!!.getModule("Log") as LogModule?
                    if (logModule != null) {
                        val listener = DashboardFilterList(exceptionStore, first, this, logModule)
                        Logger2.verbose(
                            "LogModule",
                            "setCrashListener: setting $listener"
                        )
                        if (listener != null) {
                            logModule.crashListener = listener
                            this.sendMessage(
                                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Log</SourceModule><DestinationModule>LogManager</DestinationModule><Command>WriteCrashLog_RQ</Command><Body>" +
                                Base64.encodeToString(
                                    ("{data_insert=" + first.dataInsert + ", device_id=" + first.deviceId + ", user_id=" + first.userId + ", os_version=" + first.osVersion + ", app_versionname=" + first.appVersionName + ", app_versioncode=" + first.appVersionCode + ", stacktrace=" + first.stackTrace + "}").toByteArray(),
                                    Base64.NO_WRAP
                                ) +
                                "</Body></MobileMessage>"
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

    /**
     * Posts StringEventTask with code 0 and the message to the main looper.
     */
    fun showToast(message: String?) {
        Logger2.verbose(
            TAG,
            "requestToast: message=$message"
        )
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

    /**
     * Starts a connection according to the manager's state. With no manager one is built with its
     * pool, and a manager without connections builds the pool. A disconnected pool without a
     * pending attempt is rebuilt, while a pending attempt or a connected pool is left alone. Every
     * new pool uses the cpData settings.
     */
    fun connectToDASServer(connectionDesc: ConnectionDesc) {
        Logger2.verbose(
            TAG,
            "connectToDASServer"
        )
        val client = connectionManager
        if (client == null) {
            connectionManager = ConnectionManager(this, this, socketEncryptionEnabled)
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

            if (pool == null || !pool.pending) {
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
     * Sends a scanned code for resolution, with the data escaped for XML and the scan type as a
     * number; the Domain module must exist or the cast throws.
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
        val domainModule = this.moduleRegistry!!.getModule("Domain") as DomainModule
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

    /**
     * Marks every client thread in the pool as stopped by the user and cancels the reconnect
     * alarm. With no connections it only logs, and the alarm stays.
     */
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
                while (i < connections.size) {
                    val entry = connections.get(i) as PoolEntry?
                    if (entry != null) {
                        val clientThread = entry.connection
                        // setActive(true) is the stop request, as the stoppedByUser log above
                        // reports.
                        clientThread?.setActive(true)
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

    /**
     * Runs when beds are loaded. After the screen is told, patients are requested for every bed
     * whose id is neither empty nor "0": ids "5", "0" and "" give <IDs><ID>5</ID></IDs>.
     */
    override fun onSaved(error: ServerError?) {
        ViewUtils.logError(
            error,
            "onDomainBedsCompleted: error=",
            TAG
        )
        if (domainListener != null) {
            (domainListener as DomainCallbacks).onSaved(error)
        }
        if (error == null) {
            val domainModule = moduleRegistry!!.getModule("Domain") as DomainModule?
            if (domainModule != null) {
                val ids: MutableList<String?> = ArrayList()
                for (bedInfo in domainModule.beds as ArrayList<BedInfo>) {
                    if (bedInfo.id.isNotEmpty() && !bedInfo.id.equals(
                            "0",
                            ignoreCase = true
                        )
                    ) {
                        ids.add(bedInfo.id)
                    }
                }
                if (!anonymousRequestStarted) {
                    anonymousPermissionsTime = System.currentTimeMillis()
                }
                var domainMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Domain</SourceModule><DestinationModule>PatientManager</DestinationModule><Command>GetPatients_RQ</Command><Body><IDs>"

                for (id in ids) {
                    domainMessage = "$domainMessage<ID>$id</ID>"
                }
                domainMessage = "$domainMessage</IDs></Body></MobileMessage>"
                sendMessage(domainMessage)
            }
        }
    }

    /**
     * Forwards the APK version check to the main activity when one is set; an error is logged
     * first but still forwarded.
     */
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

    /**
     * Result of the My Patients status request; it is only logged.
     */
    override fun onLoaded(error: ServerError?) {
        ViewUtils.logError(
            error,
            "onGetMyPatientsStatus: error=",
            TAG
        )
    }

    /**
     * Uses ReconnectScheduleMs, or 7500 ms when unset.
     */
    fun scheduleReconnectDefault() {
        val prefs = AppPreferences.getInstance(this)
        val millis = (prefs.holder as SharedPreferences)
            .getInt("ReconnectScheduleMs", 7500)
        scheduleReconnect(millis)
    }

    /**
     * Sends a DomainMessage of kind 0 for true and 1 for false; the Domain module must exist or
     * the cast throws.
     */
    fun changeMyBedStatusAll(isActive: Boolean) {
        ViewUtils.logFlag(
            "doChangeMyBedStatusAll: add=",
            TAG,
            isActive
        )
        (this.moduleRegistry!!.getModule("Domain") as DomainModule).javaClass
        sendMessageAsync(DomainMessage(if (isActive) 0 else 1).toXml())
    }

    /**
     * Sets an exact wake-up alarm that fires the reconnect broadcast. Example: now 12345 ms and
     * delay 7500 give 19845, rounded down to 19000. Before API 23 setExact is used and later the
     * variant allowed while idle; from API 33 nothing is scheduled when exact alarms are not
     * permitted.
     */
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

        if (sdkVersion < Build.VERSION_CODES.TIRAMISU || alarmManager.canScheduleExactAlarms()) {
            if (sdkVersion < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, reconnectIntent)
            } else {
                AlarmScheduler.setExactAndAllowWhileIdle(alarmManager, triggerTime, reconnectIntent)
            }
        }
    }

    /**
     * Sends a login carrying the given username and an empty third value; nothing is sent without
     * a User module.
     */
    fun loginViaZenvovo(username: String) {
        ViewUtils.logValue(
            "doLoginViaZenvovo: strZenvovoUsername=",
            username,
            TAG
        )
        val userModule = moduleRegistry!!.getModule("User") as UserModule?
        if (userModule != null) {
            val loginMessage =
                LoginMessage(CREDENTIAL_ZENVOVO, username, "").toXml()
            sendMessageAsync(loginMessage)
        }
    }

    /**
     * Synchronous send: the text is encrypted with the manager's codec and passed to the active
     * connection, and that call's result is returned. It returns false when there are no
     * connections, the text is empty or no connection is active. The manager must exist, since it
     * is dereferenced with !!.
     */
    fun sendMessage(message: String): Boolean {
        ToastUtils.checkArgument(message)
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
                    val data = connectionManager!!.codec.encrypt(message)

                    return if (pool.hasActiveConnection()) {
                        pool.activeConnection!!.connection.isBlockedName(data)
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
    /**
     * Logs in with what the web login page handed back; an empty result sends nothing.
     */
    fun startLogin(url: String?) {
        if (!url.isNullOrEmpty()) {
            loginViaOidc(url)
        }
    }

    /**
     * Stores the OIDC data as lastUserId, which requestAuthentication retries in mode three, and
     * sends a login with only that field set. The data is kept out of the log.
     */
    fun loginViaOidc(strOIDCJson: String) {
        ViewUtils.logValue(
            "doLoginViaOIDC: strOIDCJson=",
            "<hidden>",
            TAG
        )
        val userModule = moduleRegistry!!.getModule("User") as UserModule?
        if (userModule != null) {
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
     * Queues the text on the manager and returns its result. It returns false for a null or empty
     * text or when there are no connections, and the manager must exist.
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

    /**
     * Stores the user id as lastUsername, which the authentication callbacks compare against to
     * skip repeated logins for the same user.
     */
    fun loginViaUnite(strUniteUserID: String, strUniteCallID: String) {
        Logger2.verbose(
            TAG,
            ("doLoginViaUnite: strUniteUserID=" + strUniteUserID + " strUniteCallID=" + strUniteCallID)
        )
        val userModule = moduleRegistry!!.getModule("User") as UserModule?
        if (userModule != null) {
            userModule.lastUsername = strUniteUserID
            sendMessageAsync(
                LoginMessage(
                    CREDENTIAL_UNITE,
                    strUniteUserID,
                    strUniteCallID
                ).toXml()
            )
        }
    }

    /**
     * Reliability means no technical and no local alarms; pendingIds are logged but do not affect
     * the result. Example: one active technical alarm makes the result false, so the modules and
     * activitySlot hear "unreliable", duration tracking restarts, and one unreliable count is
     * recorded.
     */
    fun sendReliabilityInfo() {
        Logger2.verbose(
            TAG,
            "sendReliabilityInfo"
        )
        val communicationModule =
            moduleRegistry!!.getModule("Communication") as CommunicationModule?
        if (communicationModule != null) {
            val technicalAlarms = communicationModule.activeAlarms
            val empty = technicalAlarms.isEmpty()
            val localFaults = communicationModule.localAlarms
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
                String.format("isReliable: DEBUG: mapFault_Driver=%s", communicationModule.pendingIds)
            )
            Logger2.debug(
                "CommunicationModule",
                "isReliable: DEBUG: ret=$ret"
            )
            Logger2.verbose(
                TAG,
                "sendReliabilityInfo: is reliable: $ret"
            )
            for (moduleBase in moduleRegistry!!.modules as ArrayList<ModuleBase>) {
                moduleBase.onActiveChanged(ret)
            }
            if (activitySlot != null) {
                val trackingEventType: EventType = EventType.ALARM
                // activitySlot must implement LifecycleObserver2. When reliable, the running
                // TECH_ALARM_EVENT_ID tracking is stopped and a reliable count is recorded.
                if (ret) {
                    (activitySlot as LifecycleObserver2).onSystemReliable()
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
                    (activitySlot as LifecycleObserver2).onSystemUnreliable()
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

    /**
     * Clears lastUserId so mode three does not log the same user in again, then sends Logout_RQ
     * even when no user seems logged in. Nothing is sent without a User module.
     */
    fun logout() {
        Logger2.verbose(
            TAG,
            "doLogout"
        )
        val userModule = moduleRegistry!!.getModule("User") as UserModule?
        if (userModule != null) {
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

    /**
     * Asks the server to remove the logged-in user's badge, naming the user by id with the password
     * of the login (empty after a PIN or badge login).
     */
    fun removeUserBadge() {
        val userModule = moduleRegistry!!.getModule("User") as UserModule?
        val session = userModule?.session
        if (session != null) {
            val message = UserCommandMessage(0)
            message.username = session.userId
            message.password = userModule.userLabel
            sendMessageAsync(message.toXml())
        }
    }

    /**
     * The flag lands in connected, which onDisconnected reads; onConnected, a successful bootstrap
     * and terminateService each turn it off.
     */
    fun setDisconnectMuteMode(modeOn: Boolean) {
        ViewUtils.logFlag("setDisconnectMuteMode: ModeOn=", TAG, modeOn)
        connected = modeOn
    }

    /**
     * The anonymous object puts off the listener-name lookup until String.format calls toString.
     * The result goes to ActionRunner with code 6 on the main looper.
     */
    override fun onUserVerified(userInfo: UserInfo?, hashMap: HashMap<*, *>?, error: ServerError?) {
        val listenerName = object : Any() {
            override fun toString(): String {
                val current = activity
                return if (current != null) current.javaClass.simpleName else current.toString()
            }
        }

        Logger2.verbose(
            TAG,
            String.format(
                "onUserVerified: error=%s, listener=%s",
                error, listenerName
            )
        )
        val runner = ActionRunner(this, userInfo, hashMap, error, 6)
        Handler(
            Looper.getMainLooper()
        ).post(runner)
    }

    /**
     * Searches by a single code; the Domain module must exist or the cast throws.
     */
    fun searchPatient(code: String) {
        ViewUtils.logValue("doSearchPatient: code=", code, TAG)
        val domainModule = moduleRegistry!!.getModule("Domain") as DomainModule
        domainModule.javaClass
        sendMessageAsync(PatientSearchMessage(code).toXml())
    }

    /**
     * The listener must be a BaseActivity or null, since it is stored through that cast.
     */
    fun setDomainListener(listener: DomainCallbacks?) {
        Logger2.debug(
            TAG,
            String.format(
                "setListenerDomain: %s",
                if (listener == null) listener else listener.javaClass.simpleName
            )
        )
        domainListener = listener as BaseActivity?
    }

    /**
     * Stores the report and posts ModuleDispatchTask with NETWORK_INFO_TASK to the main looper.
     */
    override fun onMobileNetworkInfo(objInfo: BatteryStatus) {
        Logger2.verbose(
            TAG,
            "onMobileNetworkInfo: objInfo=$objInfo"
        )
        mobileNetworkInfo = objInfo
        val task = ModuleDispatchTask(NETWORK_INFO_TASK, this, objInfo)
        Handler(
            Looper.getMainLooper()
        ).post(task)
    }

    /**
     * The service has no list of its own: the domain start, message, error and thumbnail
     * callbacks reach it only when a module reports to it, and it logs them.
     */
    override fun onStart() {
        Logger2.verbose(TAG, "onStart")
    }

    /**
     * Logs and forwards to the screen when a domain listener is attached.
     */
    override fun onMessage(message: String?, error: ServerError?) {
        Logger2.verbose(TAG, "onMessage: message=$message, error=$error")
        (this.domainListener as DomainCallbacks?)?.onMessage(message, error)
    }

    /**
     * A server error reported here is only logged.
     */
    override fun onError(error: ServerError?) {
        Logger2.warn(TAG, "onError: error=$error")
    }

    override fun onResult(error: ErrorInfo?) {
        Logger2.verbose(TAG, "onResult: error=$error")
    }

    override fun onResourceTimeout(item: ThumbnailItem?) {
        Logger2.verbose(TAG, "onResourceTimeout: item=$item")
    }
}
