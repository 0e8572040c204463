package com.dorsaza.app.digistatmobile.service

import app.archive.Logger2
import app.backpress.AndroidCompatHelper
import app.backpress.BrandingEventListener
import app.quareria.service.CheckServiceScheduler
import app.quareria.service.MycoLogger
import app.quareria.service.ServiceStatus
import app.quareria.service.UploadCallback
import app.settings2.ChangeListener
import app.model7.Bed
import app.media.feedback.SoundEntry
import app.media.feedback.SoundManager
import app.media.feedback.TtsEngine
import app.media.feedback.TtsProgressListener
import app.media.feedback.VibrationHelper
import app.notification2.AlertNotifier
import app.notification2.NotificationChannelHelper
import app.notification4.BaseNotificationHelper
import app.ui.util.ChannelSounds
import app.ui.util2.FileUtils
import app.ui.util2.VersionChecker
import app.util2.CancellableTask
import app.device.DeviceUtils
import app.coroutine.ShareHelper
import app.ui.dispatch.TaskDispatcher
import app.dispatch2.CommandDispatcher
import app.version.VersionTrackingModule
import app.dock.DockMonitor
import app.restrictions.AppRestrictionsHandler
import app.modules.ModuleManager
import app.prefs.AppPreferences
import app.service.helper.ServiceBinder
import app.service.helper.AuthorizationFailureListener
import app.callback.ResponseCallback
import app.callbacks2.LoadCallback
import app.installer.InstallCallback
import app.communication.BaseHolder
import app.communication.RequestHandler
import core.DomainCallbacks
import resource.ResourceManager
import orientation.TiltSensorListener
import settings.QuareriaSettings
import socket.pool.ConnectionListener
import socket.pool.ConnectionManager
import socket.pool.ConnectionDesc
import common.ToastUtils
import scheduling.NotificationScheduler
import session.UserSessionListener
import app.media.ProgressListener
import userevents.UserEventListener
import userevents.UserStateListener
import link.ConnectionListener as ConnectionListenerY0
import holders.ContextHolder
import helpers.StringLogger
import helpers.SwitchingHandler
import media.UriHelper
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.DGMApp
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The application's long-running service. It acts as the callback target for connection, session,
 * settings, upload, install and user-event interfaces. Its components are built in onStartCommand
 * on the first start in a process, not in the constructor.
 */
class DGMService : Service(), ConnectionListener, ChangeListener, Bed, UserSessionListener, DomainCallbacks, ResponseCallback, ProgressListener, LoadCallback, InstallCallback, UploadCallback, UserEventListener, UserStateListener, ConnectionListenerY0, BaseHolder, RequestHandler {
    var baseActivity: BaseActivity? = null
    var mainActivity: BaseMainActivity? = null
    var connected: Boolean = false
    var retryCount: Int = 0
    var lastEventTime: Long = -1
    var connectionState: ConnectionDesc? = null
    lateinit var connectionManager: ConnectionManager
    var anonymousRequestStarted: Boolean = false
    var dialogManager: BrandingEventListener? = null
    var activity: ComponentActivity? = null
    var bootstrapStartedAt: Long = -1
    var anonymousPermissionsTime: Long = -1
    lateinit var alarmHandler: CancellableTask
    val dataStore: TaskDispatcher
    lateinit var cache: CommandDispatcher
    lateinit var connectionTask: VersionTrackingModule
    lateinit var alarmSettings: AlertNotifier
    var activitySlot: ComponentActivity? = null
    lateinit var cableChecker: DockMonitor
    var authorizationListener: AuthorizationFailureListener? = null
    lateinit var deviceStatus: AppRestrictionsHandler
    var domainListener: BaseActivity? = null
    lateinit var moduleRegistry: ModuleManager
    /**
     * Volatile so a lock created inside the synchronized block in onStartCommand is visible to
     * other threads.
     */
    @Volatile
    var wakeLock: PowerManager.WakeLock? = null
    var clockHelper: ServiceStatus? = null
    lateinit var alarmFilterHolder: ResourceManager
    var batteryReceiver: DGMBatteryReceiver? = null
    var authStateReceiver: AuthStateReceiver? = null
    var alarmNotifier: BaseNotificationHelper? = null
    var authListener: ComponentActivity? = null
    var mobileInfoHolder: TaskDispatcher? = null
    var fallbackListener: ComponentActivity? = null
    val serviceHelper: ServiceBinder = ServiceBinder(this)
    var deviceId: String = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val context: Context = applicationContext

        // The wake lock is created lazily under the service monitor, so concurrent start commands
        // share one instance. It is reference counted, so each acquire must be matched by a
        // release on every return path below.
        val wakeLock: PowerManager.WakeLock = synchronized(this) {
            var wl = this.wakeLock
            if (wl == null) {
                val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DGMService:Service")
                wl.setReferenceCounted(true)
                this.wakeLock = wl
            }
            wl
        }

        // The lock is acquired when it is not yet held, or when the intent is a redelivery after
        // the process was killed. Otherwise the lock already held is reused.
        if (!wakeLock.isHeld || (flags and Service.START_FLAG_REDELIVERY) != 0) {
            wakeLock.acquire()
        }


        Logger2.verbose(
            "DGMService",
            String.format("onStartCommand: isServiceRunning=%s, intent=%s", isServiceRunning, intent)
        )

        if (intent != null && intent.hasExtra("message")) {
            val message = intent.getStringExtra("message")

            // A disconnect swipe only refreshes the service notification and returns early. It
            // skips both the initialisation block and handleMessage, so the lock has to be
            // released here.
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



        // One-time initialisation per process, guarded by the static isServiceRunning flag rather
        // than by onCreate. retryCount is cleared so a new service instance starts counting from
        // zero.
        if (!isServiceRunning) {
            retryCount = 0 // reset on new service

            // Esegui il controllo della versione
            val versionContext = applicationContext
            val versionHolder = ContextHolder(versionContext, 0)
            versionHolder.payload = null
            // The version preferences hold OldVersion and CurrentVersion. Nothing is written when
            // CurrentVersion already equals 11.1.0.0.
            val apkVersionPrefs = versionHolder.getContext().getSharedPreferences("QuareriaMobileAPKVersion", 0)
            versionHolder.payload = apkVersionPrefs
            apkVersionPrefs.getString("OldVersion", "")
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
                NotificationScheduler.initialize(applicationContext)
                val log = Logger2.getInstance(applicationContext)
                val mycoLogger = MycoLogger.startLogging(applicationContext)
                // The listener is keyed by "Myco3Target". A later put with the same key replaces
                // this logger rather than adding a second one.
                log.listeners.put("Myco3Target", mycoLogger)
            }

            Logger2.info("DGMService", "onStartCommand: VERSION_NAME=11.1.0.0, HAS_UNITE_LAUNCHER=" + ToastUtils.hasUniteLauncher(this))

            val app: DGMApp = this.application as DGMApp
            Logger2.debug("DGMApp", "setServiceInstance: objService=" + javaClass.simpleName)
            // The application gets a reference to this service before the other components are
            // built, so code reached through DGMApp during the setup below can already find it.
            app.serviceInstance = this

            // Inizializza wifi signal tracking
            Logger2.verbose("DGMService", "startWifiSignalTracking")
            val serviceStatus = ServiceStatus(this)
            serviceStatus.counter = AtomicInteger(-1)
            AtomicBoolean(true)
            serviceStatus.previousSignalLevel = -1
            serviceStatus.isRunning = false
            serviceStatus.service = this
            clockHelper = serviceStatus

            // --- registro battery receiver ---
            val dgmBatteryReceiver = DGMBatteryReceiver()
            dgmBatteryReceiver.service = this
            dgmBatteryReceiver.pendingService = this
            this.batteryReceiver = dgmBatteryReceiver
            // BatteryLimit defaults to 15. lowestLevel is static on DGMBatteryReceiver, so the
            // configured value applies to every receiver instance, not only the one created here.
            var configuredLowestLevel: Int = (AppPreferences.getInstance(this).prefs as SharedPreferences).getInt("BatteryLimit", 15)
            if (DGMBatteryReceiver.lowestLevel != configuredLowestLevel) {
                DGMBatteryReceiver.lowestLevel = configuredLowestLevel
            }
            val registeredReceiver = this.batteryReceiver!!
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // battery state as soon as it is registered. pendingService is this service.
            registeredReceiver.pendingService.registerReceiver(
                registeredReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )


            alarmNotifier = ShareHelper.createNotificationHelper(this.applicationContext)


            // Controllo se disabilitare la crittografia dei socket
            val property = System.getProperty("settings.disable_socket_crypt", null)
            Logger2.verbose("a", "read key=settings.disable_socket_crypt, value=" + property)
            var socketEncryptionEnabled: Boolean
            // Socket encryption stays on unless ToastUtils.isTrue accepts the system property
            // value. The flag is read once and passed to the ConnectionManager constructor, so
            // later changes to the property do not affect this manager.
            socketEncryptionEnabled = !ToastUtils.isTrue(property)
            connectionManager = ConnectionManager(this, this, socketEncryptionEnabled)

            val notifier = AlertNotifier(this)
            notifier.sensorListener = null
            notifier.pendingAlarms = HashMap()
            notifier.activeAlarms = HashMap()
            notifier.handler = SwitchingHandler(24)
            notifier.channelHelper = null
            notifier.playing = false
            notifier.muted = false
            notifier.soundEnabled = true
            notifier.duhMode = false
            // Both casts require notifier.holder to be this DGMService. The channel helper works
            // with the application context and the system NotificationManager.
            val channelContext = (notifier.holder as DGMService).applicationContext
            val helper = NotificationChannelHelper(channelContext)
            helper.notificationManager = null
            helper.tts = null
            helper.soundHolder = null
            helper.vibrationHelper = null
            helper.owner = notifier
            helper.notificationManager = (notifier.holder as DGMService).applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifier.channelHelper = helper

            // Crea i gruppi e i canali di notifica degli allarmi
            if (!FileUtils.channelsUnsupported(helper.getContext())) {
                if (!FileUtils.channelsUnsupported(helper.getContext())) {
                    var group = helper.createChannelGroup(helper.getContext().getString(2131952478), helper.getContext().getString(2131952483))
                    if (FileUtils.isSdkAtLeast(
                            helper.getContext(),
                            Build.VERSION_CODES.P
                        )
                    ) {
                        // NotificationChannelGroup.setDescription exists only from API 28, hence
                        // the P check around each description.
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

                if (!FileUtils.channelsUnsupported(helper.getContext())) {
                    var channel = helper.createChannel(helper.getContext().getString(2131952478), helper.getContext().getString(2131952443), helper.getContext().getString(2131952460))
                    val ttsAnnouncement = helper.getContext().getString(2131952425)
                    if (!FileUtils.channelsUnsupported(helper.getContext())) {
                        // The description is set only for a non-empty string. Every other alert
                        // property of this channel is turned off, leaving a silent but
                        // high-importance, lock-screen-visible channel.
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

                if (!FileUtils.channelsUnsupported(helper.getContext())) {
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

                if (!FileUtils.channelsUnsupported(helper.getContext())) {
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

                if (!FileUtils.channelsUnsupported(helper.getContext())) {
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

                if (!FileUtils.channelsUnsupported(helper.getContext())) {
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
            val channelHelper = notifier.channelHelper!!
            // Sound preloading and the vibration helper are set up only on API 26 and above. On
            // older versions soundHolder and vibrationHelper keep the null assigned earlier.
            if (FileUtils.isSdkAtLeast(channelHelper.getContext(), Build.VERSION_CODES.O)) {
                val soundContext = channelHelper.getContext()
                val soundHolder = ContextHolder(soundContext)
                channelHelper.soundHolder = soundHolder
                val soundManager = soundHolder.payload as SoundManager
                soundManager.streamType = 5
                Logger2.verbose("c", "InitSounds: start")
                for (index in 0 until 4) {
                    val level = when (index) {
                        1 -> "warning"
                        2 -> "info"
                        3 -> "low"
                        else -> "alarm"
                    }
                    if (index != 2) {
                        val soundPath = String.format(
                            "%s/%s_%s_%d", "android.resource://com.dorsaza.app.digistatmobile/raw",
                            "gen", level, Integer.valueOf(1)
                        )
                        val uri = Uri.parse(soundPath)
                        val baseUri = Uri.parse(soundPath)
                        val lastPathSegment = baseUri.lastPathSegment
                        // Level 1 of each type is loaded once, keyed by the last path segment, for
                        // example "gen_warning_1". A key already in the map is not loaded again.
                        if (lastPathSegment != null && !lastPathSegment.isEmpty()) {
                            val sounds = soundManager.sounds
                            if (!sounds.containsKey(lastPathSegment)) {
                                val entry = SoundEntry()
                                val identifier = soundManager.getContext().resources
                                    .getIdentifier(baseUri.lastPathSegment + "o", "raw", soundManager.getContext().packageName)
                                entry.soundId = soundManager.soundPool.load(soundManager.getContext(), identifier, 1)
                                UriHelper.resolve(soundManager.getContext(), baseUri)
                                entry.streamId = 0
                                sounds.put(lastPathSegment, entry)
                            }
                        }
                        // Levels 2 and 3 are registered against the level 1 uri with 1 and 2, for
                        // example gen_alarm_2 with 1 and gen_alarm_3 with 2.
                        soundManager.registerVariant(
                            Uri.parse(
                                String.format(
                                    "%s/%s_%s_%d",
                                    "android.resource://com.dorsaza.app.digistatmobile/raw", "gen", level, Integer.valueOf(2)
                                )
                            ),
                            uri, 1
                        )
                        soundManager.registerVariant(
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
                // These two sounds do not follow the gen_<type>_<n> pattern, so they are loaded by
                // explicit uri. Like the loop, they load only on API 26 and above.
                soundManager.loadSound(Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/lowinfosound"))
                soundManager.loadSound(Uri.parse("android.resource://com.dorsaza.app.digistatmobile/raw/empty_track"))
                val vibrationContext = channelHelper.getContext()
                channelHelper.vibrationHelper = VibrationHelper(vibrationContext)
            }

            val ttsContext = channelHelper.getContext()
            val tts = TtsEngine(ttsContext)
            tts.textToSpeech = null
            // The progress listener is attached before the TextToSpeech instance is built.
            // TextToSpeech initialises asynchronously and reports to tts as its OnInitListener, so
            // everything the engine needs is set beforehand.
            tts.progressListener = TtsProgressListener(tts)
            tts.textToSpeech = TextToSpeech(ttsContext, tts)
            channelHelper.tts = tts

            // The tilt listener and the alarm notifier reference each other:
            // notifier.sensorListener points to it and its target points back to the notifier.
            val sensorContext: Context = notifier.holder as DGMService
            val sensorListener = TiltSensorListener(sensorContext)
            sensorListener.target = null
            sensorListener.sensorManager = null
            sensorListener.threshold = 10
            sensorListener.lastOrientation = 0
            sensorListener.stableCount = 0
            sensorListener.enabled = true
            sensorListener.smoothing = 0.4F
            sensorListener.accelValues = null
            sensorListener.magnetValues = null
            sensorListener.pitch = 0.0F
            sensorListener.roll = 0.0F
            sensorListener.rotationMatrix = null
            sensorListener.tilted = false
            sensorListener.sensorManager = sensorContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // threshold and smoothing are assigned again after the sensor manager is obtained. The
            // resulting values are the same, 10 and 0.4.
            sensorListener.threshold = 10
            sensorListener.smoothing = 0.4F
            notifier.sensorListener = sensorListener
            sensorListener.target = notifier
            alarmSettings = notifier

            val cancellableTask = CancellableTask(this)
            cancellableTask.cancelled = false
            alarmHandler = cancellableTask

            val dockMonitor = DockMonitor(this)
            dockMonitor.docked = false
            dockMonitor.notified = false
            dockMonitor.lastState = null
            cableChecker = dockMonitor

            val versionModule = VersionTrackingModule(this)
            versionModule.versionChecker = null
            val checkerContext = applicationContext
            val versionChecker = VersionChecker(checkerContext)
            versionChecker.prefs = null
            val checkerPrefs = versionChecker.getContext().getSharedPreferences("UMSVersionChecker", 0)
            versionChecker.prefs = checkerPrefs
            versionChecker.firstStart = true
            versionChecker.currentVersion = FileUtils.getVersionCode(checkerContext)
            versionChecker.previousVersion = -1
            versionModule.versionChecker = versionChecker
            // The preference values replace the defaults set above. firstStart stays true and
            // prevVersion stays -1 when the keys are absent. currentVersion always comes from the
            // installed package's version code.
            versionChecker.firstStart = checkerPrefs.getBoolean("firstStart", true)
            versionChecker.currentVersion = FileUtils.getVersionCode(versionChecker.getContext())
            versionChecker.previousVersion = checkerPrefs.getInt("prevVersion", -1)
            connectionTask = versionModule

            val commandDispatcher = CommandDispatcher(0)
            commandDispatcher.receivers = HashMap()
            cache = commandDispatcher

            alarmFilterHolder = ResourceManager(this)

            val taskDispatcher = TaskDispatcher(22, false)
            taskDispatcher.primary = this
            taskDispatcher.secondary = null
            mobileInfoHolder = taskDispatcher

            deviceStatus = AppRestrictionsHandler(this)

            // Dark-mode state is read from QuareriaSettings and pushed into the alarm notifier
            // after its channels, sounds and sensor exist.
            val duhNotifier = alarmSettings
            val duhMode = QuareriaSettings.getInstance(this.applicationContext).duhTheme
            Logger2.verbose("b", "setDUHMode: " + duhMode)
            duhNotifier.duhMode = duhMode

            moduleRegistry = ModuleManager(this)
            moduleRegistry.attachService(this)

            Logger2.verbose("DGMService", "startDASService")

            val notificationHelper = alarmNotifier!!
            val title = getString(2131951686)
            val text = getString(2131951686)
            val builderContext = notificationHelper.getContext()
            // The foreground notification uses the same channel id as the first channel created
            // above. That channel has sound, vibration, lights and badge switched off and is high
            // importance and public on the lock screen, so the ongoing notification shows without
            // alerting.
            val channelId = notificationHelper.getContext().getString(2131952443)
            val notification: Notification = NotificationCompat.Builder(builderContext, channelId).setContentTitle(title)
                .setContentText(text).setSmallIcon(2131231039)
                .setLargeIcon(BitmapFactory.decodeResource(notificationHelper.getContext().resources, 2131231038)).setOngoing(true)
                .setDefaults(4).setVibrate(longArrayOf(0L)).setContentIntent(notificationHelper.createContentIntent())
                .setDeleteIntent(notificationHelper.createDeleteIntent())
                .build()
            notification.flags = notification.flags or 0x10


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                androidx.transition.f.f(this, notification)
            } else {
                startForeground(1336, notification)
            }


            // This is set only after the foreground notification is posted. If any step above
            // throws, the flag stays false and the next start command repeats the whole
            // initialisation.
            isServiceRunning = true


            val scheduler = CheckServiceScheduler.getInstance(this)
            // KeepAliveInterval defaults to 15000. The interval is assigned before scheduleTask so
            // the first scheduled check already uses it.
            val keepAliveInterval: Long = (AppPreferences.getInstance(this).prefs as SharedPreferences).getInt(
                "KeepAliveInterval",
                15000
            ).toLong()
            Logger2.debug("c", "setCheckServiceInterval: interval=" + keepAliveInterval)
            scheduler.interval = keepAliveInterval
            CheckServiceScheduler.getInstance(this).scheduleTask()


            // Once the service is running again, any notification left from a previous stop is
            // cleared.
            alarmNotifier!!.clearServiceStopNotification()
        }

        // Commands carrying a "message" extra go to handleMessage together with the wake lock, and
        // this path does not release it. The other branch releases the lock here because no
        // further work follows.
        if (intent != null && intent.hasExtra("message")) {
            val action = intent.getStringExtra("message")

            this.handleMessage(wakeLock, action)
            return Service.START_STICKY
        } else {
            wakeLock.release()
            // With START_STICKY the system restarts a killed service and calls this method with a
            // null intent. That takes the branch above: the flag is false again only if the
            // process died, so init reruns, then the lock is released.
            return Service.START_STICKY
        }
    }

    companion object {
        @JvmField
        var isServiceRunning: Boolean = false
    }
}
