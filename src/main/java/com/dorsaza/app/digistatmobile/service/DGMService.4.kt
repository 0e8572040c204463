package com.dorsaza.app.digistatmobile.service

import android.app.Service
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import app.alarm.AlarmDetails
import app.analytics.recorder.EventRecorder
import app.archive.LogFileNameParser
import app.archive.Logger2
import app.archive.ZipArchiver
import app.archive.ZipCreationTask
import app.callback.ResponseCallback
import app.callbacks2.LoadCallback
import app.common.CallbackHandler
import app.common.TaskHandler
import app.communication.CommunicationListener
import app.communication.RequestHandler
import app.connection.ConnectionStateListener
import app.device.DeviceListener
import app.quareria.service.UploadCallback
import app.quareria.service.ZipUploadManager
import app.dispatch2.CommandDispatcher
import app.dispatch2.CommandReceiver
import app.error.ErrorInfo
import app.error.ServerError
import app.installer.InstallCallback
import app.listeners2.CallbackDispatcher
import app.message.ParsedMessage
import app.model7.ModelListener
import app.modules.ModuleManager
import app.notification4.BaseNotificationHelper
import app.service.helper.DGMServiceListener
import app.service.helper.LoginResultTask
import app.service.helper.StatusEventTask
import app.service.helper.StringEventTask
import app.session.UserSessionListener
import app.settings2.ChangeListener
import app.settings2.PropertyEntry
import app.tasks.AvailabilityTask
import alarm.AlarmListResponse
import alarm.AlarmResponse
import app.tracking.EventType
import app.user.UserActionListener
import app.user.UserEventListener
import app.util.ToastUtils
import app.widget.DGMWidgetManager
import com.ralvenex.myco.authentication.AuthenticationState
import com.ralvenex.uniteidentityprovider.models.User
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.log.LogModule
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver
import com.dorsaza.commonlib.analytics.model.Event
import com.dorsaza.commonlib.analytics.schema.Tag
import core.BedInfo
import core.DomainActions
import core.DomainCallbacks
import core.PatientData
import socket.pool.ConnectionListener
import socket.pool.ConnectionManager
import java.io.File
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * A single service that receives connection, session, domain, messaging and upload callbacks,
 * forwards them to attached activities and modules, and posts UI work to the main looper.
 */
class DGMService : Service(), ConnectionListener, ChangeListener, ModelListener, UserSessionListener,
    DomainCallbacks, ResponseCallback, DeviceListener, LoadCallback, InstallCallback, UploadCallback,
    UserEventListener, UserActionListener, ConnectionStateListener, CommunicationListener, RequestHandler {
    var deviceId: String = ""
    var boundActivity: ComponentActivity? = null
    var activity: ComponentActivity? = null
    var domainListener: BaseActivity? = null
    var activitySlot: ComponentActivity? = null
    var batteryReceiver: DGMBatteryReceiver? = null
    var connectivityListener: ComponentActivity? = null
    var authStateReceiver: AuthStateReceiver? = null
    var alarmNotifier: BaseNotificationHelper? = null
    var anonymousRequestStarted = false
    /**
     * Stays at -1 until onSelected records a time while no anonymous request has started.
     */
    var anonymousPermissionsTime = -1L
    var connectionManager: ConnectionManager? = null
    /**
     * Every method except onClear reads this without checking initialisation, so it must be set
     * before those callbacks arrive.
     */
    lateinit var moduleRegistry: ModuleManager
    var initialized = false
    var cache: CommandDispatcher? = null
    var currentUserId: String? = null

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
        // domainListener must implement DomainCallbacks, or this cast throws ClassCastException.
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
            moduleRegistry.getModule("User") as UserModule?
        moduleUser?.session = null
        // The last message and title are cleared before showNotification below, so that call does
        // not see the text held before the logout.
        val notifier = alarmNotifier
        if (notifier != null) {
            notifier.lastMessage = null
            notifier.lastTitle = null
        }
        if (isSessionActive() && isAvailable()) {
            alarmNotifier!!.showNotification()
        }
        // error must be a ServerError or null here. Any other ErrorInfo subtype throws
        // ClassCastException.
        val serverError = error as ServerError?
        moduleRegistry.forEachModule(CallbackDispatcher(15, serverError))
        // The login result is posted to the main looper with code 0, so listeners are notified on
        // the UI thread.
        Handler(Looper.getMainLooper()).post(
            LoginResultTask(
                this,
                serverError,
                0
            )
        )
        // System options are requested again after every logout, whether or not it failed.
        getSystemOptionsModule()!!.doAskSystemOptions()
    }

    override fun handleRequest(request: AlarmListResponse, error: ServerError?) {
        val response = AlarmResponse(1)
        // On error no response is sent. Otherwise the response is built from the request, sent,
        // and followed by reliability info.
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
        // A user counts as authenticated only when both the user and its callId are non-null. A
        // user without a callId is handled like a logout.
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
            moduleRegistry.getModule("User") as UserModule?
        if (isAuthenticated) {
            Logger2.verbose(
                "DGMService",
                "onAscomLoginStatusChanged: user info: " + objAuthResult.firstName + " " + objAuthResult.lastName + ", callId=" + objAuthResult.callId + " uniteId=" + objAuthResult.id.toInt()
            )
            if (moduleUser != null) {
                // The Unite id is converted with toInt and used in text form as the username, the
                // same form that is compared against lastUsername below.
                val userCid = objAuthResult.id.toInt().toString()
                // With no session pending, the user is logged in. With a session already pending,
                // a new login happens only when the username differs, ignoring case, so the same
                // user signing in again causes no second login.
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
            // Logout is sent only while a session is pending. If there is no session, or the User
            // module is missing, an unauthenticated state changes nothing.
            if (moduleUser.isStartTimePending) {
                Logger2.verbose(
                    "DGMService",
                    "onAscomLoginStatusChanged: notifying logout for user=" + moduleUser.session
                )
                logout()
            }
        }
    }

    override fun onClear() {
        Logger2.verbose(
            "DGMService",
            String.format(
                "onMyBedsUpdated: error=" + null
            )
        )
        // moduleRegistry is lateinit and onClear can arrive before it is set. Reading it
        // uninitialised would throw UninitializedPropertyAccessException.
        if (::moduleRegistry.isInitialized) {
            for (module in moduleRegistry.modules) {
                if (module is DGMBaseDomainModule) {
                    (module).onActivated()
                }
            }
        }
        // The status task is posted to the main looper only while a domain listener is attached.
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
            // This is a substring match on the exact tag text, so whitespace inside the Command
            // element or a different letter case is not recognised as a frequent command.
            if (strMessage != null && strMessage.contains("<Command>" + msg + "</Command>")) {
                filtered = true
            }
        }
        // Frequent commands are skipped here
        if (!filtered) {
            ToastUtils.toLogString(strMessage)
        }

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
                // Starts empty rather than null, so a missing SourceModule is passed on as an
                // empty string.
                var currentSourceModule: String? = ""
                var currentDestinationModule: String? = ""
                var currentMessage: ParsedMessage? = null
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val name = oParser.name
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (name.equals("SourceModule", ignoreCase = true)) {
                                oParser.next()
                                currentSourceModule = oParser.text
                            }
                            // The command parser is chosen by DestinationModule and is handed the
                            // pull parser positioned just past that module name, so it reads the
                            // rest of the message itself. SourceModule must come before
                            // DestinationModule in the XML, or the parser receives the empty
                            // default from above.
                            if (name.equals("DestinationModule", ignoreCase = true)) {
                                oParser.next()
                                currentDestinationModule = oParser.text
                                val receiver =
                                    parserWrapper.receivers[currentDestinationModule] as CommandReceiver?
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
                                    // This break leaves the while loop, not just the when, so
                                    // nothing after an unknown destination module is parsed and
                                    // the message counts as not dispatched.
                                    break
                                }
                            }
                        }

                        XmlPullParser.END_TAG -> {
                            // Dispatch happens only at the closing MobileMessage tag, and only if
                            // a command parser produced a message. If the command parser returned
                            // null, the loop stops with dispatched false.
                            if (name.equals("MobileMessage", ignoreCase = true)) {
                                if (currentMessage != null) {
                                    dispatched =
                                        parserWrapper.dispatch(currentMessage)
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
            Logger2.warn("b", "dispatchMessage: ERROR! strMessage=[$strMessage]")
            e.printStackTrace()
        }
        // This is also reached when strMessage is null, since the loop above never runs and
        // dispatched stays false.
        if (!dispatched) {
            Logger2.warn(
                "DGMService",
                String.format(
                    "messageReceived: WARN: dispatching failed! %s: %s",
                    if (cache != null) CommandDispatcher::class.java
                        .simpleName else cache,
                    ToastUtils.toLogString(strMessage)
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
    fun onAuthenticationStateChanged(authenticationResult: AuthenticationState) {
        Logger2.debug(
            "DGMService",
            "onAuthenticationStateChanged: isAuthenticated=" + authenticationResult.isAuthenticated
        )
        val moduleUser =
            moduleRegistry.getModule("User") as UserModule?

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
                // Same rule as the Unite path: log in when no session is pending, and otherwise
                // only when the user id differs, ignoring case.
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
        Logger2.verbose("DGMService", "onAutoEnableMyPatients")
        Handler(Looper.getMainLooper())
            .post(StringEventTask(this, role, 1))
    }

    override fun showMessage(date: String) {
        val logModule = moduleRegistry.getModule("Log") as LogModule?
        val uploader =
            ZipUploadManager.getInstance(this)
        val callback = CallbackHandler(this, date, logModule)
        var targetDate: Date
        try {
            // The date must be in yyyy-MM-dd form and is parsed in the default locale. A parse
            // failure returns without uploading.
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
        // Both dates are reduced to whole days since the epoch by truncating division, e.g.
        // 90,000,000 ms and 172,799,999 ms both give day 1. A file matches when its parsed date
        // falls on the same day count as the requested date.
        val targetDays =
            TimeUnit.MILLISECONDS.toDays(targetDate.time)
        val dir =
            File(logDirectory)
        val files = dir.listFiles()
        // Files are sorted by path so that, when several files fall on the same day, the first in
        // name order is the one uploaded.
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
        // If no log file matches the requested day, nothing is zipped or uploaded.
        if (fileToUpload == null) {
            Logger2.warn(
                "a",
                "sendToServerAsync:: no logs for the requested date: $date"
            )
            return
        }
        // The archive name depends only on deviceId, so every upload from this device reuses the
        // same file name.
        uploader.filename = "QuareriaMobile-Logs_$deviceId.zip"
        // File logging is switched off before archiving. Nothing in this method switches it back
        // on.
        Logger2.getInstance(uploader.context).setStopLoggingIntoFile(true)
        val archiver = ZipArchiver.getInstance()
        val filesToZip = Arrays.asList(
            fileToUpload
        )
        val zipPath = uploader.singleNameFilePath
        val taskHandler = TaskHandler(uploader, this, 4, callback)
        Logger2.verbose("b", "zipAsync")
        // Zipping runs asynchronously. The upload outcome is reported through the TaskHandler and
        // CallbackHandler built above, not by this method.
        ZipCreationTask(archiver, filesToZip, zipPath, taskHandler).execute()
    }

    fun sendCommunicationAck(message: AlarmDetails, error: ServerError?) {
        // On error nothing is sent. The ack goes out only for a clean message.
        if (error != null) {
            Logger2.error("DGMService", error.formatMessage())
            return
        }
        val id = message.message
        var commRs: String =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Communication</SourceModule><DestinationModule>CommunicationManager</DestinationModule><Command>Communication_RS</Command><Status>OK</Status><UTCTimestamp>" + (System.currentTimeMillis() / 1000L).toString() + "</UTCTimestamp>"
        // The id is wrapped in CDATA so that XML-special characters in it are not parsed as
        // markup.
        commRs += "<Body><CommunicationAck><ID><![CDATA[" + id + "]]></ID></CommunicationAck>"
        commRs += "</Body></MobileMessage>"
        sendMessageAsync(commRs)
    }

    override fun onSelected(error: ServerError?) {
        Logger2.verbose(
            "DGMService",
            String.format("onSystemOptionsCompleted: error=%s", error)
        )
        if (error == null) {
            val module = getSystemOptionsModule()
            if (module != null) {
                for (opt in module.getModuleSystemOptions("DIGISTATMOBILE")) {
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
                // Options from all modules are flattened into one list so each can be routed to
                // the module named in its own module field.
                for (list in module.optionsByModule.values) {
                    for (sysOpt in list) {
                        myList.add(sysOpt)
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
                        moduleRegistry.getModule(sysOpt.module)
                    if (mod != null) {
                        mod.onDataUpdated(sysOpt)
                    } else {
                        // Options for DIGISTATMOBILE have no matching module, so they are skipped
                        // without a warning. Any other unmatched module name is logged.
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
            val moduleDomain = moduleRegistry.getModule(
                "Domain"
            ) as DomainModule?
            if (moduleDomain != null && moduleDomain.beds.size == 0) {
                val isAvailable = moduleDomain.isAvailable
                DGMClinicalLogHelper.sendClinicalEvent(
                    moduleDomain, if (isAvailable) DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_ON
                    else DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SWITCHING_AVAILABILITY_OFF,
                    ""
                )
                // The anonymous permissions time is taken only if no anonymous request has
                // started. This method never sets anonymousRequestStarted itself.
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

    fun onDomainReloaded(error: ServerError?) {
        Logger2.verbose(
            "DGMService",
            String.format("onDomainReloaded: error=%s", error)
        )
        if (error == null) {
            // internalModules is locked while being iterated, so code that locks the same list
            // cannot change it during the loop. The modules list below is iterated without a lock.
            synchronized(
                moduleRegistry.internalModules
            ) {
                for (module in moduleRegistry.internalModules) {
                    // DGMBaseDomainModule is tested first, so a module that also implements
                    // DomainActions gets onNext only once in this loop.
                    if (module is DGMBaseDomainModule) {
                        module.onNext()
                    } else if (module is DomainActions) {
                        (module as DomainActions).onNext()
                    }
                }
            }
            for (module in moduleRegistry.modules) {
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
        // boundActivity must implement DGMServiceListener, or this cast throws ClassCastException.
        if (boundActivity != null) {
            (boundActivity as DGMServiceListener).onSessionCleared()
        }
        EventRecorder.record(Event(EventType.SERVICE).addTag(Tag.EVENT, "CONNECTING"))

        // The comparison with false means the connecting notification is shown only when a
        // connection manager exists and its pool is not connected. A null manager shows nothing.
        if (connectionManager?.isPoolConnected == false) {
            alarmNotifier!!.showConnectingNotification()
        }
        // A connection attempt is already in progress, so any pending reconnect is cancelled.
        cancelReconnect()
        DGMWidgetManager.getInstance(this).broadcastToAllWidgets(getString(R.string.alarm_not_connected))
    }

    fun onEnableAvailability(isAvailable: Boolean) {
        Logger2.verbose("DGMService", "onEnableAvailability")
        Handler(Looper.getMainLooper())
            .post(AvailabilityTask(this, isAvailable, 4))
    }

    override fun onResolvePatientCode(message: String, error: ServerError?) {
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
}
