package com.dorsaza.app.digistatmobile.service

import app.notification2.AlertNotifier
import alarm.AddTechnicalAlarmsRequest
import alarm.AlarmResponse
import alarmsync.TechnicalAlarmCallbacks
import android.app.Service
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import archive.LogFileUtils
import app.archive.Logger2
import app.archive.ZipArchiver
import app.archive.ZipCreationTask
import auth.AuthorizationCallbacks
import badge.UserBadgeCallbacks
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.log.LogModule
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.network.http.CallbackDispatcher
import app.ui.util2.DateUtils2
import dialog.DialogManager
import app.ui.dispatch.TaskDispatcher
import display.DisplayOptionCallbacks
import display.PatientFormatCallbacks
import core.DomainCallbacks
import core.PatientData
import app.error.ErrorInfo
import app.error.ServerError
import java.io.File
import java.io.StringReader
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import logupload.LogRequestCallbacks
import app.quareria.service.ZipUploadManager
import app.modules2.ModuleBase
import modulelifecycle.ModuleLifecycleCallbacks
import app.modules.ModuleManager
import navigation.NavigationCallbacks
import network.NetworkQualityCallbacks
import app.notification4.BaseNotificationHelper
import org.xmlpull.v1.XmlPullParserFactory
import app.prefs.AppPreferences
import app.restrictions.AppRestrictionsHandler
import app.service.helper.AuthorizationFailureListener
import app.service.helper.BooleanStatusTask
import app.service.helper.LoginResultTask
import app.service.helper.NavigationEventTask
import app.service.helper.ServiceBinder
import app.service.helper.StatusEventTask
import app.service.helper.StringEventTask
import app.settings2.ChangeListener
import app.settings2.PropertyEntry
import sharing.PatientModeCallbacks
import sharing.ShareModeCallbacks
import socket.pool.ConnectionDesc
import socket.ConnectionListener
import timesync.ServerTimeCallbacks
import app.quareria.service.UploadCallback
import app.collections.ViewUtils
import zipping.ZipDoneCallback

/**
 * Receives socket, settings, authorization, alarm and module events and passes most of them on
 * through tasks posted to the main looper, so they run on the UI thread whatever thread raised
 * them.
 */
class DGMService : Service(), ConnectionListener, ChangeListener, AuthorizationCallbacks, UserBadgeCallbacks,
    DomainCallbacks, ServerTimeCallbacks, TechnicalAlarmCallbacks, NetworkQualityCallbacks, NavigationCallbacks,
    LogRequestCallbacks, DisplayOptionCallbacks, PatientFormatCallbacks, ModuleLifecycleCallbacks,
    ShareModeCallbacks, PatientModeCallbacks {
    var deviceId: String = ""
    var connectionState: ConnectionDesc? = null
    var moduleRegistry: ModuleManager? = null
    var signalStrength = 0
    var retryCount = 0
    val serviceHelper = ServiceBinder(this)
    var dialogManager: DialogManager? = null

    var domainListener: BaseActivity? = null
    var authorizationListener: AuthorizationFailureListener? = null
    var activitySlot: ComponentActivity? = null
    var alarmSettings: AlertNotifier? = null
    var alarmNotifier: BaseNotificationHelper? = null
    var deviceStatus: AppRestrictionsHandler? = null
    var anonymousRequestStarted = false
    var anonymousPermissionsTime = -1L
    var isTerminating = false
    var currentUserId: String = ""
    var lastAlarmTimeMs = -1L
    var lastLoginTime = -1L
    val dataStore = TaskDispatcher()

    /**
     * Handles three cases. A pending per-module request gets the result and returns without
     * notifying authorizationListener. A success with a pending command sends the anonymous
     * permissions request. A success with no pending command becomes error 102, and any error
     * tears the session down.
     */
    override fun onResponse(error: ErrorInfo?) {
        Logger2.verbose("DGMService", String.format("onAuthorizationCompleted: error=%s", error))
        var userBadgeError: ErrorInfo? = error
        if (currentUserId.isNotEmpty()) {
            val module = moduleRegistry!!.getModule(currentUserId)
            // Cleared before the module callback, so a later response is not routed to the same
            // module again.
            currentUserId = ""
            module?.onBootstrapFinished(error)
            return
        }
        if (userBadgeError == null) {
            // Start the anonymous permissions request if any module needs it
            val needsRefresh = moduleRegistry!!.modules.any { module -> (module as ModuleBase).isCommandPending }
            if (needsRefresh) {
                Logger2.verbose("DGMService", "doAnonymusPermissionsRequest")
                val permModule = moduleRegistry!!.getModule("Permission") as PermissionModule?
                if (permModule != null) {
                    val moduleIds = permModule.serviceHolder.modules.map { (it as ModuleBase).title }.toMutableList()
                    // The start time is stamped only while anonymousRequestStarted is false.
                    if (!anonymousRequestStarted) {
                        anonymousPermissionsTime = System.currentTimeMillis()
                    }
                    var xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Permission</SourceModule><DestinationModule>PermissionManager</DestinationModule><Command>GetAnonymousPermissions_RQ</Command><Body><ModuleIDs>"
                    for (id in moduleIds) {
                        // For titles "A" and "B" the body becomes
                        // <ModuleIDs><ModuleID>A</ModuleID><ModuleID>B</ModuleID></ModuleIDs>.
                        xml = "$xml<ModuleID>$id</ModuleID>"
                    }
                    sendMessage("$xml</ModuleIDs></Body></MobileMessage>")
                }
            } else {
                // Authorization succeeded but no module is waiting for anonymous permissions, so
                // the listener sees a security error.
                userBadgeError = ErrorInfo(getString(R.string.error_security), 102)
                stopConnection()
                resetSession()
            }
        } else {
            stopConnection()
            resetSession()
        }
        val listener = authorizationListener
        if (listener != null) {
            listener.onResponse(userBadgeError)
        } else {
            Logger2.verbose("DGMService", "onAuthorizationCompleted: no listener attached on this event")
        }
    }

    fun notifyModuleBadgesUpdated() {
        Logger2.verbose("DGMService", "onModuleBadgesUpdated")
        Handler(Looper.getMainLooper()).post(NavigationEventTask(this, 5))
    }

    /**
     * Errors are ignored. Going active also re-enables notifications and alarm sound, and going
     * inactive leaves both as they are.
     */
    override fun onFlagChanged(active: Boolean, error: ServerError?) {
        if (error == null) {
            val notifier = alarmNotifier
            if (active) {
                notifier!!.createSocketConnectedNotification()
            } else {
                notifier!!.showServiceStatusNotification()
            }
            if (active) {
                alarmNotifier!!.notificationsEnabled = true
                alarmSettings!!.soundEnabled = true
            }
        }
    }

    override fun onUserBadgeRemoved(error: ServerError?) {
        Logger2.verbose("DGMService", String.format("onUserBadgeRemoved: error=%s", if (error == null) "null" else error.toString()))
        Handler(Looper.getMainLooper()).post(LoginResultTask(this, error, 1))
    }

    /**
     * lastLoginTime keeps the raw server timestamp. lastAlarmTimeMs gets the absolute difference
     * from the device clock, or -1 when either value is below 1. For example, server 1000 and
     * device 1090 give 90.
     */
    override fun onProgress(timestampInfo: Long) {
        lastLoginTime = timestampInfo
        val now = DateUtils2.nowEpochSeconds()
        var difference: Long
        if (timestampInfo < 1L) {
            Logger2.warn("h", "getTimestampDifference: WARN: invalid timestamp1!")
            difference = -1L
        } else if (now >= 1L) {
            difference = timestampInfo - now
            if (difference < 0L) {
                difference *= -1L
            }
        } else {
            Logger2.warn("h", "getTimestampDifference: WARN: invalid timestamp2!")
            difference = -1L
        }
        lastAlarmTimeMs = difference
        // A threshold below 1 turns the check off. isTerminating marks that the date/time
        // notification has already been cleared, so it is cleared only once until the clocks drift
        // out of sync again.
        if ((AppPreferences.getInstance(this).holder as SharedPreferences).getLong("TimeSyncTresholdMs", 120000L) < 1L) {
            Logger2.verbose("DGMService", "onServerTimestampInfo: check disabled by system option")
            if (!isTerminating) {
                alarmNotifier!!.clearDateTimeNotification()
                isTerminating = true
            }
        } else {
            // The threshold is in milliseconds, so the default 120000 gives 120 seconds. Values
            // from 1 to 999 truncate to 0, which hits the invalid-tolerance branch below and
            // clears the notification.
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
                    val diffInfo = DateUtils2.formatDate("HH mm ss", diff)
                    Logger2.verbose("h", String.format(Locale.getDefault(),
                        "isTimestampOverTolerance: device date=%s, server date=%s, timestamp=%d, diff=%d, info=%s",
                        DateUtils2.formatDate("yyyyMMdd HH:mm:ss", deviceTime), DateUtils2.formatDate("yyyyMMdd HH:mm:ss", timestampInfo),
                        timestampInfo, diff, diffInfo))
                    // A difference equal to the tolerance still counts as synced. Resetting the
                    // flag lets the next in-tolerance result clear the notification again.
                    if (diff > toleranceSecs) {
                        ViewUtils.logWithTag("onServerTimestampInfo: ", getString(R.string.message_device_time_not_synced), "DGMService")
                        alarmNotifier!!.createDateTimeNotSyncNotification()
                        isTerminating = false
                        return@check
                    }
                }
                // Also reached for an invalid timestamp or a zero tolerance, so those cases clear
                // the notification rather than raise it.
                if (!isTerminating) {
                    alarmNotifier!!.clearDateTimeNotification()
                    isTerminating = true
                }
            }
        }
        // The listener is only checked for logging and is not called.
        if (authorizationListener != null) {
            return
        }
        Logger2.verbose("DGMService", "onServerTimestampInfo: WARN: no listener attached to the event!")
    }

    fun notifyMyPatientModeChange() {
        Logger2.verbose("DGMService", "onMyPatientModeChange")
        Handler(Looper.getMainLooper()).post(NavigationEventTask(this, 8))
    }

    /**
     * The acknowledgement is built and sent, and alarms are refreshed, only when there is no
     * error. On error the request is only logged.
     */
    override fun handleAlarms(request: AddTechnicalAlarmsRequest?, error: ServerError?) {
        val alarmsResponse = AlarmResponse(0)
        if (error == null) {
            alarmsResponse.prepareResponse(request)
            sendAlarmMessage(alarmsResponse.buildXml())
            refreshAlarms()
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
     * Collects files in the log directory whose names start with the logger prefix and zips them
     * asynchronously. Every early exit reports through the upload callback.
     */
    override fun refresh() {
        Logger2.debug("DGMService", "onSendLogRequest")
        val logHandler = moduleRegistry!!.getModule("Log") as LogModule?
        val uploadManager = ZipUploadManager.getInstance(this)
        val dispatcher = CallbackDispatcher(18, this, logHandler)
        val suffix = deviceId
        val callback = UploadCallback(uploadManager, this, 3, dispatcher)
        val logger = Logger2.getInstance(uploadManager.context)
        val logLock = LogFileUtils.lock
        val logDir = Logger2.instance.logDirPath
        val prefix = logger.filePrefix
        val logFiles = ArrayList<File>()
        // listFiles returns null when the directory is missing or cannot be read.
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
        // Sorted by File natural order, which is a lexicographic pathname compare.
        Collections.sort(logFiles)
        Logger2.debug("c", String.format("getLogsFiles: list=%s", logFiles))
        if (logFiles.size < 1) {
            callback.onResult(UMSError("no log files found!"))
            return
        }
        val zipping = uploadManager.zipping
        // Only one zip job at a time. The flag is set here and not cleared in this method.
        if (zipping.get()) {
            callback.onResult(UMSError("already zipping!"))
            return
        }
        zipping.set(true)
        // The device id is part of the name, and an empty id still produces a name ending in
        // "_.zip".
        uploadManager.fileName = "QuareriaMobile-AllLogs_$suffix.zip"
        val zipPath = uploadManager.zipPath
        val zipFile = File(zipPath)
        // A leftover archive from an earlier run is removed before writing a new one.
        if (zipFile.exists()) {
            zipFile.delete()
        }
        Logger2.getInstance(uploadManager.context).setPaused(true)
        val archiver = ZipArchiver.getInstance()
        val onZipped = ZipDoneCallback(uploadManager, callback, 14, false)
        Logger2.verbose("b", "zipAsync")
        ZipCreationTask(archiver, logFiles, zipPath, onZipped).execute()
    }

    fun notifyNavigationConfigChange() {
        Logger2.verbose("DGMService", "onNavigationConfigChange")
        Handler(Looper.getMainLooper()).post(StatusEventTask(this, 0))
    }

    /**
     * Deactivates only DGMBaseDomainModule instances, and does nothing when no registry is set.
     */
    override fun onStart3() {
        val registry = moduleRegistry
        if (registry != null) {
            for (module in registry.modules) {
                if (module is DGMBaseDomainModule) {
                    module.onDeactivated()
                }
            }
        }
    }

    /**
     * Rebuilds the patient format map from XML. The map is cleared first, so a parse failure
     * leaves only the entries read before it.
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
            // Event codes follow XmlPullParser: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
            while (eventType != 1) { // not END_DOCUMENT
                val tag = parser.name
                if (eventType != 2) {
                    if (eventType != 3) {
                        if (eventType == 4) {
                            val text = parser.text
                            if (key != null) {
                                value = text ?: ""
                            }
                        }
                    } else if (tag.equals("StringDetail", ignoreCase = true) && key != null) {
                        // For example, <StringDetail type="name">X</StringDetail> stores name ->
                        // X. A StringDetail without a type attribute gives a null key and is
                        // skipped.
                        config.put(key, value)
                    }
                } else if (tag.equals("StringDetail", ignoreCase = true)) {
                    key = parser.getAttributeValue(null, "type")
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Set and announced even when parsing failed.
        dataStore.secondary = (AppPreferences.getInstance(this).holder as SharedPreferences).getString("PatientNameFormatString", "")
        Handler(Looper.getMainLooper()).post(NavigationEventTask(this, 6))
    }

    override fun onChanged(value: PropertyEntry, obj: PropertyEntry?) {
        Logger2.verbose("DGMService", "onSystemOptionUpdate: objSystemOptionData=$value, objOldSystemOptionData=$obj, error=null")
        val moduleName = value.module
        val optionValue = value.value
        Logger2.debug("DGMService", "onSystemOptionUpdate: objSystemOptionData: [$moduleName: {${value.name},$optionValue}]")
        // Failures while applying service options are only logged, so the owning module and the
        // dialog manager still receive the update.
        if (moduleName.equals("DIGISTATMOBILE", ignoreCase = true)) {
            try {
                applyServiceOptions()
            } catch (e: Exception) {
                Logger2.error("DGMService", "sysopt handling: ${e.message}")
                e.printStackTrace()
            }
        }
        // Forwarded to the module registered under the option's module name, if there is one.
        val module = moduleRegistry!!.getModule(moduleName)
        if (module != null) {
            module.onDataUpdated(value)
        }
        val manager = dialogManager
        if (manager != null) {
            manager.onChanged(value, obj)
        }
    }

    fun notifyShareMode(mode: String) {
        Logger2.verbose("DGMService", "onShareMode")
        Handler(Looper.getMainLooper()).post(StringEventTask(this, mode, 2))
    }

    override fun onStart2() {
        val isMobile = TaskDispatcher.isMobileConnected(this)
        Logger2.verbose("DGMService", String.format(Locale.getDefault(), "onWifiSignalPoor: current signal: %d, isConnectedMobile: %s, isSocketConnected: %s", signalStrength, isMobile, isSocketConnected()))
        // The poor-network warning is raised only while the socket is connected over a non-mobile
        // link.
        if (isSocketConnected() && !isMobile) {
            val notifier = alarmNotifier!!
            notifier.createPoorNetworkNotification(notifier.context.getString(R.string.message_poor_network))
            Handler(Looper.getMainLooper()).post(NavigationEventTask(this, 2))
        }
    }

    fun notifyShowDISLabelChange(flag: Boolean) {
        Logger2.verbose("DGMService", "onShowDISLabelChange")
        Handler(Looper.getMainLooper()).post(BooleanStatusTask(this, flag, 2))
    }

}
