package com.dorsaza.app.digistatmobile.service

import android.app.Service
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import com.ralvenex.myco.alertindicator.AlertIndicator
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.manager.dock.DGMDockReceiver
import com.dorsaza.app.digistatmobile.modules.alarmfilter.AlarmFilterModule
import com.dorsaza.app.digistatmobile.modules.analytics.AnalyticsModule
import com.dorsaza.app.digistatmobile.modules.api.ApiModule
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule
import com.dorsaza.app.digistatmobile.modules.ocr.OCRModule
import com.dorsaza.app.digistatmobile.modules.position.PositionModule
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.modules.waveform.WaveformModule
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver
import com.dorsaza.commonlib.analytics.model.Event
import app.notification2.AlertNotifier
import analytics.AnalyticsHandler
import app.analytics.events2.BuildInfoEvent
import app.analytics.events2.VersionFlag
import socket.pool.ConnectionDesc
import app.device.DeviceUtils
import app.dispatch2.CommandDispatcher
import app.dock.DockMonitor
import app.analytics.events.AnalyticsEvent
import app.service.helper.AuthorizationFailureListener
import app.service.helper.ServiceBinder
import app.service.helper.StatusEventTask
import led.NotificationScheduler
import app.archive.Logger2
import app.modules.ModuleManager
import app.quareria.service.CheckServiceScheduler
import app.quareria.service.MycoLogger
import app.quareria.service.ServiceStatus
import app.notification4.BaseNotificationHelper
import app.prefs.AppPreferences
import app.analytics.recorder.EventRecorder
import app.analytics.recorder.Recorder
import settings.QuareriaSettings
import app.modules2.DispatchTask
import text.ToastUtils
import app.tracking.EventType
import app.ui.util2.FileUtils
import java.util.Locale

class DGMService : Service() {
    companion object {
        /**
         * Process-wide flags shared by every instance of the service. They are not synchronized.
         */
        var isServiceRunning = false

        var availabilityPending = false
    }

    var lastEventTime: Long = -1

    var deviceId = ""

    var myConnection: ConnectionDesc? = null

    var retryTimes = 0

    val serviceHelper = ServiceBinder(this)

    var baseActivity: BaseActivity? = null

    @JvmField
    var activity: ComponentActivity? = null

    var domainListener: BaseActivity? = null

    var ramListener: AuthorizationFailureListener? = null

    @JvmField
    var mainActivity: BaseMainActivity? = null

    var sharedActivity: ComponentActivity? = null

    var messageListener: ComponentActivity? = null

    var alarmHelper: ServiceStatus? = null

    var connectionListener: ComponentActivity? = null

    var sysActionReceiver: DGMBatteryReceiver? = null

    var sysUserPresentReoceiver: AuthStateReceiver? = null

    var notificationDispatcher: BaseNotificationHelper? = null

    var anonymousRequestStarted = false
    /**
     * These timestamps hold -1 until first set.
     */
    var bootstrapStartedAt: Long = -1
    var anonymousPermissionsTime: Long = -1
    var lastLoginTime: Long = -1

    var lastAlarmTimeMs: Long = -1

    /**
     * moduleManager, cableChecker and alarmSettings must be assigned before handleSystemOptions
     * runs, or reading them throws.
     */
    lateinit var moduleManager: ModuleManager

    lateinit var cableChecker: DockMonitor

    lateinit var alarmSettings: AlertNotifier

    var availabilityCheck = 0

    /**
     * A val fixed at false.
     */
    val isBackgroundMode = false

    var isInitialized = false

    var commandCache: CommandDispatcher? = null

    var currentUserId: String? = null

    /**
     * Applies the DIGISTATMOBILE system options to the preferences, the modules and the notifications.
     */
    fun handleSystemOptions() {
        // Options are applied in this fixed order. An exception in one stops all that follow, and
        // preferences already written stay written.
        val module = getSystemOptionsModule()
        if (module == null) {
            Logger2.warn(
                "DGMService",
                "_handle_quareria_system_options: WARN: SystemOptionsModule not found!! Disabled? Check xml config.."
            )
            return
        }
        // The options themselves are read through getLauncherSystemOption. This list only gates
        // the method, so an empty list leaves every stored preference unchanged.
        val devices = module.getModuleSystemOptions("DIGISTATMOBILE")
        if (devices.size < 1) {
            Logger2.warn("DGMService", "_handle_quareria_system_options: WARN: SystemOptionsModule No sysopt.")
            return
        }
        // BatteryLimit is required. A missing option throws at !! and a non-integer value throws
        // in toInt. Either way this happens before any later option is applied. Every toInt()
        // below also throws on a non-numeric value and stops the options that follow.
        val batteryLimit = module.getLauncherSystemOption("BatteryLimit")!!.value.toInt()
        AppPreferences.getInstance(this).putIntPref("BatteryLimit", batteryLimit)
        // Battery state is re-evaluated only when the limit changes. Strictly below the limit
        // counts as low: with limit 20, a last level of 19 calls onBatteryLow and a level of 20
        // calls onBatteryRegular.
        if (DGMBatteryReceiver.lowestLevelReached != batteryLimit) {
            DGMBatteryReceiver.lowestLevelReached = batteryLimit
            if (DGMBatteryReceiver.lastReceivedLevel < batteryLimit) {
                this.onBatteryLow()
            } else {
                this.onBatteryRegular(DGMBatteryReceiver.lastReceivedLevel)
            }
        }
        // Stored and handed to the scheduler as a long, with no range check, so zero or negative
        // values pass through.
        val systemOption = module.getLauncherSystemOption("KeepAliveInterval")
        if (systemOption != null) {
            val interval = systemOption.value.toInt()
            AppPreferences.getInstance(this).putIntPref("KeepAliveInterval", interval)
            val scheduler = CheckServiceScheduler.getInstance(this)
            val checkInterval = interval.toLong()
            Logger2.debug("c", "setCheckServiceInterval: interval=$checkInterval")
            scheduler.checkServiceInterval = checkInterval
        }
        val ms = module.getLauncherSystemOption("ReconnectScheduleMs")
        if (ms != null) {
            val value = ms.value.toInt()
            AppPreferences.getInstance(this).putIntPref("ReconnectScheduleMs", value)
        }
        val limit = module.getLauncherSystemOption("SignalLimit")
        if (limit != null) {
            val value = limit.value.toInt()
            AppPreferences.getInstance(this).putIntPref("SignalLimit", value)
            // alarmHelper must be set before a SignalLimit option arrives, or !! throws.
            val status = alarmHelper!!
            Logger2.verbose(
                "g",
                String.format(Locale.getDefault(), "setThreshold: intSignalThreshold=%d", value)
            )
            status.signalThreshold = value
        }
        val enableAlarmAudio = module.getLauncherSystemOption("EnableAlarmAudio")
        if (enableAlarmAudio != null) {
            val enabled = enableAlarmAudio.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("EnableAlarmAudio", enabled == 1)
            // notificationDispatcher must be set before this option arrives, or !! throws. The
            // same holds for the vibration and notification options below.
            val dispatcher = notificationDispatcher!!
            // Both the dispatcher and alarmSettings take the flag back from the preferences just
            // written, with true only as the fallback for a missing key. Keep the write above
            // these reads.
            val dispatcherAudio = (AppPreferences.getInstance(this@DGMService).preferences as SharedPreferences)
                .getBoolean("EnableAlarmAudio", true)
            Logger2.verbose("a", "setEnableAlarmAudio: $dispatcherAudio")
            dispatcher.alarmAudioEnabled = dispatcherAudio
            // alarmSettings is lateinit, so reading it before assignment throws
            // UninitializedPropertyAccessException.
            val settings = alarmSettings
            val settingsAudio = (AppPreferences.getInstance(this@DGMService).preferences as SharedPreferences)
                .getBoolean("EnableAlarmAudio", true)
            Logger2.verbose("b", "setEnableAlarmAudio: $settingsAudio")
            settings.alarmAudioEnabled = settingsAudio
        }
        val enableAlarmVibration = module.getLauncherSystemOption("EnableAlarmVibration")
        if (enableAlarmVibration != null) {
            val enabled = enableAlarmVibration.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("EnableAlarmVibration", enabled == 1)
            val dispatcher = notificationDispatcher!!
            val dispatcherVibration = (AppPreferences.getInstance(this@DGMService).preferences as SharedPreferences)
                .getBoolean("EnableAlarmVibration", true)
            Logger2.verbose("a", "setEnableAlarmVibration: $dispatcherVibration")
            dispatcher.alarmVibrationEnabled = dispatcherVibration
            val settings = alarmSettings
            val settingsVibration = (AppPreferences.getInstance(this@DGMService).preferences as SharedPreferences)
                .getBoolean("EnableAlarmVibration", true)
            Logger2.verbose("b", "setVibrationEnabled: $settingsVibration")
            settings.vibrationEnabled = settingsVibration
        }
        val disableAlarmNotification = module.getLauncherSystemOption("DisableAlarmNotifications")
        if (disableAlarmNotification != null) {
            val disabled = disableAlarmNotification.value.toInt()
            // A value of 1 disables the notifications. The dispatcher takes its flag from the
            // preference through isAlarmNotificationsDisabled.
            AppPreferences.getInstance(this@DGMService).putBooleanPref("DisableAlarmNotifications", disabled == 1)
            notificationDispatcher!!.alarmNotificationsDisabled =
                AppPreferences.getInstance(this@DGMService).isAlarmNotificationsDisabled()
        }
        val privacyMode = module.getLauncherSystemOption("PrivacyMode")
        if (privacyMode != null) {
            // Privacy mode is read before and after storing. This way onAnonymizeStatusChange
            // fires only on a real transition, not each time the same value is resent.
            val wasAnonymous = isPrivacyMode()
            val mode = privacyMode.value.toInt()
            AppPreferences.getInstance(this@DGMService).putIntPref("PrivacyMode", mode)
            val isAnonymous = isPrivacyMode()
            if (wasAnonymous != isAnonymous) {
                this.onAnonymizeStatusChange(isAnonymous)
            }
        }
        val manageMobilityAlarms = module.getLauncherSystemOption("ManageMobilityAlarms")
        if (manageMobilityAlarms != null) {
            // This module shadows the SystemOptionsModule only inside the if block. Later
            // getLauncherSystemOption calls still use the outer one. If there is no AlarmFilter
            // module, the option is dropped without a log.
            val module = moduleManager.getModule("AlarmFilter") as AlarmFilterModule?
            module?.applyProperty(manageMobilityAlarms)
        }
        val silenceMobilityAlarmsIntervals = module.getLauncherSystemOption("SilenceMobilityAlarmsIntervals")
        if (silenceMobilityAlarmsIntervals != null) {
            val module = moduleManager.getModule("AlarmFilter") as AlarmFilterModule?
            module?.applyProperty(silenceMobilityAlarmsIntervals)
        }
        val cameraConfig = module.getLauncherSystemOption("CameraConfig")
        if (cameraConfig != null) {
            val module = moduleManager.getModule("WebCam") as WebCamModule?
            module?.applyProperty(cameraConfig)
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
            // Written as a long through the raw editor. apply() stores it asynchronously. The key
            // spelling must match every reader of it.
            val editor = (AppPreferences.getInstance(this).preferences as SharedPreferences).edit()
            editor.putLong("TimeSyncTresholdMs", value)
            editor.apply()
        }
        val patientFormatString = module.getLauncherSystemOption("PatientFormatString")
        if (patientFormatString != null) {
            val old = (AppPreferences.getInstance(this).preferences as SharedPreferences)
                .getString("PatientFormatString", "")
            val newValue = patientFormatString.value
            // A missing key reads as "", so the first non-empty format always counts as a change.
            // onPatientFormatChange runs only on a change.
            if (newValue != null && !newValue.equals(old)) {
                AppPreferences.getInstance(this).putStringPref("PatientFormatString", patientFormatString.value)
                this.onPatientFormatChange()
            }
        }
        val enableAnalytics = module.getLauncherSystemOption("EnableAnalytics")
        if (enableAnalytics != null) {
            val module = moduleManager.getModule("Analytics") as AnalyticsModule?
            if (module != null) {
                // Only the exact string "1" enables analytics. Any other value, including "true",
                // disables it, and no number parsing is done, so this option never throws.
                val enable = enableAnalytics.value == "1"
                Logger2.debug("AnalyticsModule", "AnalyticsModule:: enable..")
                if (enable) {
                    Logger2.debug("AnalyticsModule", "AnalyticsModule:: booting")
                    AnalyticsHandler.getInstance(module.contextRef.get() as Context?).start(module)
                    val storedMode = (module.prefs.preferences as SharedPreferences)
                        .getInt("ANALYTICS_PRIVACY_MODE", 0)
                    // the stored mode is zero-based, the privacy modes start from 1
                    module.setPrivacyMode(if (storedMode != 1) (if (storedMode != 2) 1 else 3) else 2)
                    Logger2.debug("AnalyticsModule", "AnalyticsModule:: ready")
                    val oldVersion = module.prefs.getStringPref("CONFIG_APP_VERSION")
                    val sameVersion = "11.1.0.0" == oldVersion
                    val level = EventType.INFO
                    // The event fires once per version change. The new version is stored right
                    // after tracking, so the next call finds it equal and skips.
                    if (!sameVersion) {
                        val event: Event = AnalyticsEvent(level)
                        event.addTag(VersionFlag.OLD_VERSION, oldVersion)
                        Recorder.track(event)
                        module.prefs.putStringPref("CONFIG_APP_VERSION", "11.1.0.0")
                    }
                    val oldOsVersion = module.prefs.getStringPref("CONFIG_OS_VERSION")
                    val osVersion = BuildInfoEvent.osVersion
                    // Same pattern for the OS version. The event carries the previous value as its
                    // tag.
                    if (osVersion != oldOsVersion) {
                        val event: Event = BuildInfoEvent(level)
                        event.addTag(VersionFlag.OLD_FIRMWARE, oldOsVersion)
                        Recorder.track(event)
                        module.prefs.putStringPref("CONFIG_OS_VERSION", osVersion)
                    }
                } else {
                    // Disabling stops the recorder but still falls through, so the flag below is
                    // stored.
                    Recorder.stop()
                }
                val enabledFlag = module.enabledFlag
                // The flag is set after start or stop, and the preference is written from the
                // flag, so the two always agree.
                enabledFlag.set(enable)
                module.prefs.putBooleanPref("ANALYTICS_ENABLED", enabledFlag.get())
                Logger2.debug("AnalyticsModule", "AnalyticsModule:: completed!")
            }
        }
        val userPrivacyAnalytics = module.getLauncherSystemOption("UserPrivacyAnalytics")
        if (userPrivacyAnalytics != null) {
            val module = moduleManager.getModule("Analytics") as AnalyticsModule?
            if (module != null) {
                val value = userPrivacyAnalytics.value.toInt()
                // Option 1 maps to mode 2, 2 to mode 3 and anything else to mode 1. This is the
                // same table used when analytics starts.
                val analyticsPrivacyMode = if (value != 1) (if (value != 2) 1 else 3) else 2
                // stored zero-based
                module.prefs.putIntPref("ANALYTICS_PRIVACY_MODE", analyticsPrivacyMode - 1)
                module.setPrivacyMode(analyticsPrivacyMode)
            }
        }
        val analyticsTypes = module.getLauncherSystemOption("AnalyticsTypes")
        if (analyticsTypes != null) {
            val module = moduleManager.getModule("Analytics") as AnalyticsModule?
            if (module != null) {
                val flags = analyticsTypes.value.toInt()
                // The recorder instance must already exist. A null reference fails the cast to
                // EventRecorder and throws.
                module.prefs.putIntPref("ANALYTICS_FLAGS", flags)
                (Recorder.instanceRef.get() as EventRecorder).setFlags(flags)
            }
        }
        val analyticsURL = module.getLauncherSystemOption("AnalyticsURL")
        if (analyticsURL != null) {
            val module = moduleManager.getModule("Analytics") as AnalyticsModule?
            if (module != null) {
                var url = analyticsURL.value
                if (url != null) {
                    // same splitting as java.lang.String.split
                    val parts = url.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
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
                    if (host != module.prefs.getStringPref("ANALYTICS_URL")) {
                        module.prefs.putStringPref("ANALYTICS_URL", host)
                        changed = true
                    }
                    val storedPort = (module.prefs.preferences as SharedPreferences)
                        .getInt("ANALYTICS_PORT", Int.MIN_VALUE)
                    // A stored port of Int.MIN_VALUE means none was ever saved. It is mapped to
                    // null, so the first URL received always counts as a change and starts the
                    // dispatch task.
                    if (port != (if (storedPort != Int.MIN_VALUE) storedPort else null)) {
                        module.prefs.putIntPref("ANALYTICS_PORT", port)
                        changed = true
                    }
                    // Analytics is restarted only when the host or the port actually differs, so
                    // resending the same URL starts nothing.
                    if (changed) {
                        val context = module.contextRef.get() as Context?
                        synchronized(AnalyticsHandler::class.java) {
                            Logger2.debug("a", "AnalyticsHandler:: restart requested")
                            Thread(DispatchTask(context, module)).start()
                        }
                    }
                }
            }
        }
        val positionTracking = module.getLauncherSystemOption("PositionTracking")
        if (positionTracking != null) {
            val module = moduleManager.getModule("Position") as PositionModule?
            if (module != null) module.applyProperty(positionTracking)
        }
        val presenceUpdate = module.getLauncherSystemOption("PresenceUpdate")
        if (presenceUpdate != null) {
            val module = moduleManager.getModule("Position") as PositionModule?
            if (module != null) module.applyProperty(presenceUpdate)
        }
        val positionDuration = module.getLauncherSystemOption("PositionDuration")
        if (positionDuration != null) {
            val module = moduleManager.getModule("Position") as PositionModule?
            if (module != null) module.applyProperty(positionDuration)
        }
        val positionHintType = module.getLauncherSystemOption("PositionHintType")
        if (positionHintType != null) {
            val module = moduleManager.getModule("Position") as PositionModule?
            if (module != null) module.applyProperty(positionHintType)
        }
        val positionHintWhenDiff = module.getLauncherSystemOption("PositionHintWhenDiff")
        if (positionHintWhenDiff != null) {
            val module = moduleManager.getModule("Position") as PositionModule?
            if (module != null) module.applyProperty(positionHintWhenDiff)
        }
        val languageSysOpt = module.getLauncherSystemOption("DeviceLanguage")
        if (languageSysOpt != null) {
            val newValue = languageSysOpt.value
            val oldValue = AppPreferences.getInstance(this).deviceLanguage
            Logger2.debug("DGMService", "_handle_quareria_system_options: oldLocale=" + oldValue + ", DeviceLanguage=" + newValue)
            // Compared ignoring case, so "EN" and "en" count as the same language. Only the
            // preferences and the app info notification change here.
            if (!oldValue.equals(newValue, ignoreCase = true)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: locale is different")
                notificationDispatcher!!.createAppInfoNotification()
                val prefs = AppPreferences.getInstance(this@DGMService)
                // The current language is saved as oldDeviceLanguage before it is overwritten.
                // Swapping these two lines would copy the new value into both keys.
                prefs.putStringPref("oldDeviceLanguage", prefs.deviceLanguage)
                prefs.putStringPref("DeviceLanguage", newValue)
            }
        }
        val enableMyco3LED = module.getLauncherSystemOption("EnableMyco3LED")
        if (enableMyco3LED != null) {
            val enabled = enableMyco3LED.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("EnableMyco3LED", enabled == 1)
            // The preference is stored on every device, but the scheduler is updated only on
            // devices that pass the DeviceUtils family check.
            if (DeviceUtils.isMycoFamily()) {
                val scheduler = NotificationScheduler.getInstance(this.applicationContext)
                val ledOn = enabled == 1
                // The LED is touched only when the enabled state flips. Enabling with no active
                // alarms, or at level 0, turns it off. A level with a mapped colour shows that
                // colour. A level with no colour entry leaves the LED as it was. Disabling always
                // turns it off.
                if (scheduler.ledEnabled != ledOn) {
                    scheduler.ledEnabled = ledOn
                    val indicatorHolder = scheduler.indicatorHolder
                    if (ledOn) {
                        if (scheduler.activeAlarms.isEmpty()) {
                            val indicator = indicatorHolder.alertIndicator as AlertIndicator?
                            indicator?.turnOffLed()
                        } else {
                            val level = scheduler.currentLevel
                            if (level != 0) {
                                val colors = scheduler.levelColors
                                if (colors.containsKey(level)) {
                                    val color = colors[scheduler.currentLevel] as Int
                                    val indicator = indicatorHolder.alertIndicator as AlertIndicator?
                                    indicator?.setSingleColorLed(color, 100, 100)
                                }
                            } else {
                                val indicator = indicatorHolder.alertIndicator as AlertIndicator?
                                indicator?.turnOffLed()
                            }
                        }
                    } else {
                        val indicator = indicatorHolder.alertIndicator as AlertIndicator?
                        indicator?.turnOffLed()
                    }
                }
            }
        }
        val enableMyco3Logs = module.getLauncherSystemOption("EnableMyco3Logs")
        if (enableMyco3Logs != null) {
            val enabled = enableMyco3Logs.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("EnableMyco3Logs", enabled == 1)
            // Same split: the preference is always stored, and the logger is switched only on
            // devices that pass the family check.
            if (DeviceUtils.isMycoFamily()) {
                MycoLogger.getInstance(this@DGMService.applicationContext).logsEnabled = enabled == 1
            }
        }
        val unavailableIfDocked = module.getLauncherSystemOption("UnavailableWhenDocked")
        if (unavailableIfDocked != null) {
            val enabled = unavailableIfDocked.value.toInt()
            AppPreferences.getInstance(this@DGMService).putBooleanPref("UnavailableWhenDocked", enabled == 1)
            // Once anonymousRequestStarted is set, the change is applied at once, including
            // receiver registration. Before that, only the enabled flag is set and no receiver is
            // touched.
            if (anonymousRequestStarted) {
                val dockMonitor = cableChecker
                val unavailableWhenDocked = enabled == 1
                if (dockMonitor.enabled != unavailableWhenDocked) {
                    dockMonitor.enabled = unavailableWhenDocked
                    if (unavailableWhenDocked) {
                        val docked = dockMonitor.isDocked()
                        // The dock state is pushed only if the live state differs from the cached
                        // one, so no duplicate notification is sent.
                        if (docked != dockMonitor.docked) {
                            dockMonitor.notifyDockState(docked)
                        }
                        // The dockReceiver null check keeps the DOCK_EVENT receiver from being
                        // registered twice.
                        if (dockMonitor.service as DGMService? != null && dockMonitor.dockReceiver == null) {
                            val receiver = DGMDockReceiver(dockMonitor)
                            dockMonitor.dockReceiver = receiver
                            (dockMonitor.service as DGMService)
                                .registerReceiver(receiver, IntentFilter("android.intent.action.DOCK_EVENT"))
                        }
                    } else {
                        // Disabling forces the undocked state and announces it before the receiver
                        // is removed.
                        dockMonitor.docked = false
                        dockMonitor.notifyDockState(false)
                        val service: Context? = dockMonitor.service as DGMService?
                        if (service != null) {
                            val receiver = dockMonitor.dockReceiver
                            if (receiver != null) {
                                service.unregisterReceiver(receiver)
                                // Clearing the reference lets a later enable register a fresh
                                // receiver.
                                dockMonitor.dockReceiver = null
                            }
                        }
                    }
                }
            } else {
                cableChecker.enabled = enabled == 1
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
            // Both technical notifications, 11001 for generic alarms and 11002 for the first
            // pending entry, are cleared on any change. They are rebuilt only when the
            // notifications are now enabled.
            if (oldDisabled != disabled) {
                val module = moduleManager.getModule("Communication") as CommunicationModule?
                if (module != null) {
                    (module.serviceHolder.holder as DGMService).notificationDispatcher!!.clearTechnicalAlarmNotification(11001)
                    (module.serviceHolder.holder as DGMService).notificationDispatcher!!.clearTechnicalAlarmNotification(11002)
                    if (!disabled) {
                        // Every generic alarm is posted under the same id, 11001.
                        for (alarm in module.alarmsById.values) {
                            if (
                                alarm.isGeneric
                            ) {
                                // The icon depends only on whether the SDK is at least Android O.
                                val notificationIcon = if (
                                    FileUtils.isSdkAtLeast(
                                        module.serviceHolder.holder as DGMService,
                                        Build.VERSION_CODES.O
                                    )
                                ) 2131231417 else 2131231415
                                if (!AppPreferences.getInstance((module.serviceHolder.holder as DGMService).applicationContext).isTechnicalAlarmNotificationsDisabled())
                                    (module.serviceHolder.holder as DGMService).notificationDispatcher!!.createOngoingNotification(
                                        notificationIcon,
                                        11001,
                                        alarm.title,
                                        alarm.resolveDisplayText()
                                    )
                            }
                        }
                        // Only the first pending entry is shown, and only when its key is
                        // non-empty. Its key becomes the title and its value the text.
                        if (module.getPendingEntries().size > 0) {
                            val entry = module.getFirstEntry()
                            if (entry.key.isNotEmpty()) {
                                val notificationIcon = if (
                                    FileUtils.isSdkAtLeast(
                                        module.serviceHolder.holder as DGMService,
                                        Build.VERSION_CODES.O
                                    )
                                ) 2131231417 else 2131231415
                                if (!AppPreferences.getInstance((module.serviceHolder.holder as DGMService).applicationContext).isTechnicalAlarmNotificationsDisabled())
                                    (module.serviceHolder.holder as DGMService).notificationDispatcher!!.createOngoingNotification(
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
            val oldNotchMode = (AppPreferences.getInstance(this).preferences as SharedPreferences).getInt("DeviceNotchMode", 0)
            Logger2.debug("DGMService", "_handle_quareria_system_options: old notchMode=" + oldNotchMode + ", notchMode=" + notchMode)
            if (oldNotchMode != notchMode) {
                Logger2.info("DGMService", "_handle_quareria_system_options: notch mode is different")
                this.notificationDispatcher!!.createAppInfoNotification()
                val prefs = AppPreferences.getInstance(this)
                // The previous notch mode is saved before it is overwritten. A missing key reads
                // as 0 in both places.
                prefs.putIntPref("oldDeviceNotchMode", (prefs.preferences as SharedPreferences).getInt("DeviceNotchMode", 0))
                prefs.putIntPref("DeviceNotchMode", notchMode)
            }
        }
        val nfcSearchPatientSchema = module.getLauncherSystemOption("NfcSearchPatientSchema")
        if (nfcSearchPatientSchema != null) {
            val newNfcSearchPatientSchema = nfcSearchPatientSchema.value
            val oldNfcSearchPatientSchema = (AppPreferences.getInstance(this).preferences as SharedPreferences)
                .getString("NfcSearchPatientSchema", "ascomums")
            Logger2.debug(
                "DGMService", "_handle_quareria_system_options: old NfcSearchPatientSchema=" + oldNfcSearchPatientSchema +
                        ", NfcSearchPatientSchema=" + newNfcSearchPatientSchema
            )
            // The stored value is trimmed, but it is compared with the untrimmed option. A value
            // with surrounding blanks is therefore rewritten on every call. The same holds for the
            // two script options and DISLabel below.
            if (!oldNfcSearchPatientSchema.equals(newNfcSearchPatientSchema)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: NfcSearchPatientSchema is different")
                val prefs = AppPreferences.getInstance(this)
                prefs.putStringPref("NfcSearchPatientSchema", newNfcSearchPatientSchema.trim { it <= ' ' })
            }
        }
        val nfcSearchPatientScript = module.getLauncherSystemOption("NfcSearchPatientScript")
        if (nfcSearchPatientScript != null) {
            val newNfcSearchPatientScript = nfcSearchPatientScript.value
            val oldNfcSearchPatientScript = (AppPreferences.getInstance(this).preferences as SharedPreferences).getString(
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
            val oldBarcodeSearchPatientScript = (AppPreferences.getInstance(this).preferences as SharedPreferences).getString(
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
            var currentDisLabel = (AppPreferences.getInstance(this@DGMService).preferences as SharedPreferences).getString("DISLabel", "")
            Logger2.debug(
                "DGMService", "_handle_quareria_system_options: old DISLabel=" + currentDisLabel +
                        ", DISLabel=" + newDISLabel
            )
            if (!currentDisLabel.equals(newDISLabel)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: DISLabel is different")
                val prefs = AppPreferences.getInstance(this)
                prefs.putStringPref("DISLabel", newDISLabel.trim { it <= ' ' })
                Logger2.verbose("DGMService", "onDISLabelChange")
                // The status event is posted to the main looper, so it runs on the main thread
                // whichever thread calls this method.
                Handler(Looper.getMainLooper()).post(
                    StatusEventTask(
                        this,
                        7
                    )
                )
            }
        }
        val api = module.getLauncherSystemOption("WebModulesUser")
        if (api != null) {
            val module = moduleManager.getModule("API") as ApiModule?
            if (module != null) module.applyProperty(api)
        }
        val format = module.getLauncherSystemOption("WaveformsFormatString")
        if (format != null) {
            val module = moduleManager.getModule("Waveform") as WaveformModule?
            if (module != null) module.applyProperty(format)
        }
        val userReconnectTimeout = module.getLauncherSystemOption("UserReconnectTimeout")
        if (userReconnectTimeout != null) {
            val module = moduleManager.getModule("User") as UserModule?
            if (module != null) module.applyProperty(userReconnectTimeout)
        }
        val temperatureScale = module.getLauncherSystemOption("TemperatureScale")
        if (temperatureScale != null) {
            val module = moduleManager.getModule("OCR") as OCRModule?
            if (module != null) module.applyProperty(temperatureScale)
        }
        val patientCodeSearchType = module.getLauncherSystemOption("PatientCodeSearchType")
        if (patientCodeSearchType != null) {
            val newPatientCodeSearchType = patientCodeSearchType.value
            var currentPatientCodeSearchType =
                (AppPreferences.getInstance(this).preferences as SharedPreferences).getString("PatientCodeSearchType", "")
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
            val module = moduleManager.getModule("User") as UserModule?
            if (module != null) module.applyProperty(badgeLogin)
        }
        val techFilter = module.getLauncherSystemOption("BadgeLoginTechFilter")
        if (techFilter != null) {
            val module = moduleManager.getModule("User") as UserModule?
            if (module != null) module.applyProperty(techFilter)
        }
        val waveformsOrdering = module.getLauncherSystemOption("WaveformsSortingList")
        if (waveformsOrdering != null) {
            val module = moduleManager.getModule("Waveform") as WaveformModule?
            if (module != null) module.applyProperty(waveformsOrdering)
        }
        val randomPin = module.getLauncherSystemOption("RandomBadgePinAssignment")
        if (randomPin != null) {
            val module = moduleManager.getModule("User") as UserModule?
            if (module != null) module.applyProperty(randomPin)
        }
        val autoEnableMyPatients = module.getLauncherSystemOption("AutoEnableMyPatients")
        if (autoEnableMyPatients != null) {
            // new value
            val value = autoEnableMyPatients.asString()
            // current value
            val value2 = AppPreferences.getInstance(this).getAutoEnableMyPatients()
            Logger2.debug(
                "DGMService",
                "_handle_quareria_system_options: old AutoEnableMyPatients=" + value2 + ", AutoEnableMyPatients=" + value
            )
            if (!value2.equals(value)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: AutoEnableMyPatients is different")
                AppPreferences.getInstance(this@DGMService).setAutoEnableMyPatients(value)
                // All beds are switched on only when bootstrap is complete and the new value is
                // "1". onAutoEnableMyPatients is told of every change, including switching off.
                if (isBootstrapCompleted() && value == "1") {
                    changeMyBedStatusAll(true)
                }
                onAutoEnableMyPatients(value)
            }
        }
        val distributor = module.getLauncherSystemOption("DistributorInformation")
        if (distributor != null) {
            // new value
            val value = ToastUtils.normalize(distributor.asString())
            // current value
            val value2 = QuareriaSettings.getInstance(this@DGMService).getDistributorInformation()
            Logger2.debug(
                "DGMService",
                "_handle_quareria_system_options: old DistributorInformation=" + value + ", DistributorInformation=" + value2
            )
            if (!value2.equals(value)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: DistributorInformation is different")
                QuareriaSettings.getInstance(this@DGMService).setDistributorInformation(value)
            }
        }
        val theme = module.getLauncherSystemOption("WaveformsTheme")
        if (theme != null) {
            val module = moduleManager.getModule("Waveform") as WaveformModule?
            if (module != null) module.applyProperty(theme)
        }
        val shareMode = module.getLauncherSystemOption("ShareMode")
        if (shareMode != null) {
            // new value
            val shareModeValue = shareMode.asString()
            // current value
            val shareModeValue2 = (AppPreferences.getInstance(this).preferences as SharedPreferences).getString("ShareMode", "0")
            Logger2.debug(
                "DGMService",
                "_handle_quareria_system_options: old ShareMode=" + shareModeValue2 + ", ShareMode=" + shareModeValue
            )
            if (!shareModeValue2.equals(shareModeValue)) {
                Logger2.info("DGMService", "_handle_quareria_system_options: PatientCodeSearchType is different")
                AppPreferences.getInstance(this@DGMService).setShareMode(shareModeValue)
                notifyShareMode(shareModeValue)
            }
        }
        val patientNameFormatString = module.getLauncherSystemOption("PatientNameFormatString")
        if (patientNameFormatString != null) {
            val currentValue = (AppPreferences.getInstance(this).preferences as SharedPreferences)
                .getString("PatientNameFormatString", "")
            val newValue = patientNameFormatString.value
            // Same change check as for PatientFormatString, including the callback only on a
            // change.
            if (newValue != null && !newValue.equals(currentValue)) {
                AppPreferences.getInstance(this).setPatientNameFormatString(
                    patientNameFormatString.asString()
                )
                this.onPatientFormatChange()
            }
        }
        val enabledSysOption = module.getLauncherSystemOption("EnableAvailability")
        // Stored and notified on every call where the option is present, with no change check.
        // Only "1" enables.
        if (enabledSysOption != null && enabledSysOption.value != null) {
            Log.d("ENABLE_AVAILABILITY_RTV", "handle_system_options")
            val enable = enabledSysOption.value == "1"
            QuareriaSettings.getInstance(applicationContext).setEnableAvailability(enable)
            onEnableAvailability(enable)
        }
        val showDISLabelSysOption = module.getLauncherSystemOption("ShowDISLabel")
        if (showDISLabelSysOption != null) {
            // A missing key reads as false, so a first "1" counts as a change.
            val showDISLabel = (showDISLabelSysOption.asString() == "1")
            val sp = AppPreferences.getInstance(this).preferences as SharedPreferences
            val oldShowDISLabel = sp.getBoolean("ShowDISLabel", false)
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
        if (myPatientMode != null) {
            // The option value is never read. Its presence alone triggers the notification on
            // every call.
            this@DGMService.notifyMyPatientModeChange()
        }
        val waveformsLimits = module.getLauncherSystemOption("WaveformsLimits")
        if (waveformsLimits != null) {
            // Stored on every call without comparing it to the old value. The same applies to the
            // options below.
            val newValue = waveformsLimits.asString()
            Logger2.debug("DGMService", "_handle_quareria_system_options: WaveformsLimits=$newValue")
            val prefs = AppPreferences.getInstance(this)
            prefs.setWaveformsLimits(newValue)
        }
        val showUserLastLogin = module.getLauncherSystemOption("ShowUserLastLogin")
        if (showUserLastLogin != null) {
            val newValue = showUserLastLogin.asString()
            Logger2.debug("DGMService", "_handle_quareria_system_options: ShowUserLastLogin=$newValue")
            val prefs = AppPreferences.getInstance(this)
            prefs.setShowUserLastLogin(newValue)
        }
        val navigationBarConfiguration = module.getLauncherSystemOption("NavigationBarConfiguration")
        if (navigationBarConfiguration != null) {
            val newValue = navigationBarConfiguration.asString()
            Logger2.debug("DGMService", "_handle_quareria_system_options: NavigationBarConfiguration=$newValue")
            val prefs = AppPreferences.getInstance(this)
            prefs.setNavigationBarConfiguration(newValue)
            // Listeners are notified on every call, even when the configuration is unchanged.
            this.notifyNavigationConfigChange()
        }
        val showRackDevice = module.getLauncherSystemOption("ShowRackDevice")
        if (showRackDevice != null) {
            val newValue = showRackDevice.asString()
            Logger2.debug("DGMService", "_handle_quareria_system_options: ShowRackDevice=$newValue")
            val prefs = AppPreferences.getInstance(this)
            prefs.setShowRackDevice(newValue)
            // Called on every call, even when the value is unchanged.
            this.onShowRackVisibilityChange()
        }
    }
}
