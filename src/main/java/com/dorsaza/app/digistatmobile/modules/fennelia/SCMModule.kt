/*
 * Tracks the alarm state of every bed in the current domain and turns it into swipeable
 * notifications, a module badge, widget updates and view callbacks. setServiceHolder must run
 * first: it builds the settings from the SCM_PREFS preferences and the SwipeNotificationManager,
 * and most methods dereference both with !!. onBootstrapCompleted loads the device format and name
 * options, rebuilds bedList from the Domain module, subscribes to the sibling modules and asks the
 * server for every bed status, while reset drops those subscriptions again. Server replies enter
 * through receive, which updates Bed objects and then runs onNotifyEvent, updateNotify and
 * calculateBadge; replies meant for screens are posted to the main looper for listener4. System
 * option changes arrive in onDataUpdated, are written to the settings and preferences, and are
 * reposted to the UI.
 */
package com.dorsaza.app.digistatmobile.modules.fennelia

import actions.ActionListener
import app.alarm.Alarm
import alarmfilters.AlarmFilterListener
import attendance.SCMAttendanceMode
import app.state.RunState
import app.analytics.AnalyticsCounter
import app.analytics.AnalyticsEvent
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import audio.AudioEvent
import audio.AudioStatus
import audio.SoundHelper
import bedfilterrequests.MultipleAlarmFilterRequest
import alarm.AlarmEvent
import device.Bed
import device.AlarmInfo
import device.DeviceEvent
import device.PowerState
import xml.ParsedMessage
import comparators.ComparatorWrapper
import app.util3.AppUtils
import state.DashboardFilterList
import dates.DateUtils
import settings.QuareriaSettings
import app.vitalsigns.dataset.DispatchTask
import core.BedInfo
import core.DomainItem
import core.DomainItemContainer
import app.error.ErrorInfo
import app.error.ServerError
import app.ui.util2.FileUtils
import app.cdss.messages.PatientRuleOptionsMessage
import app.dataset.ActualDatasetInfo
import formats.DeviceFormat
import formats.DeviceFormatSet
import formatting.FormatDispatcher
import app.backpress.GestureOffset
import app.ui.listener.ItemActionListener
import app.archive.Logger2
import messaging.MessageUtils
import listeners.ModuleListener
import app.modules.ModuleManager
import app.clicks.DispatchRunnable
import app.message.XmlMessage
import app.notification.SwipeNotificationManager
import app.notification.SwipeNotificationState
import app.notification5.NotificationContent
import notifications.NotificationGroupData
import app.prefs.AppPreferences
import privacy.CameraPrivacyListener
import app.communication.RequestHandler
import app.counters.CounterMap
import app.util.ToastUtils
import app.settings2.PropertyEntry
import app.analytics.recorder.EventRecorder
import xml.message.BedRecordBatch
import xml.message.BedInfo as BedStatusEntry
import xml.message.DeviceEventByUniteSnapshotResponse
import xml.message.DeviceEvent as DeviceEventEntry
import xml.message.DisconnectionRequest
import xml.message.HeartbeatMessage
import xml.message.PingRequest
import xml.message.ReconnectBatch
import xml.message.ReportBatch
import xml.message.SessionHolder
import xml.message.StatusMessage
import xml.message.UpdateStatusResponse
import app.tasks.ActionRunner
import app.tasks.ListenerRunner
import app.tasks.ModuleBooleanRunner
import app.tasks.ModuleIntRunner
import app.tasks.ModuleRunner
import app.tasks.ModuleStringRunner
import app.fennelia.ui.BaseSCMFragment
import app.tasks.FenneLiaView
import app.tasks.ViewSlot
import session.UserSessionListener
import settings.SCMSettings
import app.counters.CounterEntry
import swipecallbacks.SwipeCallback
import alarm.AddTechnicalAlarmsRequest
import alarm.AlarmListResponse
import chart2.ArrayUtils
import app.scan2.BedCount
import app.widget.DGMWidgetManager

import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule
import com.dorsaza.app.digistatmobile.modules.alarmfilter.AlarmFilterModule
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule
import com.dorsaza.app.digistatmobile.modules.position.PositionModule
import com.dorsaza.app.digistatmobile.modules.systemoption.SystemOptionsModule
import com.dorsaza.app.digistatmobile.modules.waveform.WaveformModule
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule
import com.dorsaza.app.digistatmobile.notification.swipe.DGMNotificationSwipeReceiver
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.analytics.schema.Measure

import java.io.StringReader
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Implementation of Smart Central Mobile.
 */
open class SCMModule : DGMBaseDomainModule(), CameraPrivacyListener, app.webcam.listener.CameraPrivacyListener, AlarmFilterListener, UserSessionListener,
    ModuleListener, ActionListener, ItemActionListener, RequestHandler {
    /**
     * Created in setServiceHolder and shared by updateNotify, forceRemoveNotification, onReset and
     * the bootstrap code; it holds the notification map keyed by notification id, the current
     * group and the swipe receiver.
     */
    @JvmField
    var notificationGroup: SwipeNotificationManager? = null

    /**
     * Filled by loadDeviceFormatString (formatsByType, formats, dispatcher entries, typeIndex) and
     * by loadDeviceNameFormat (namesByDevice); the collections are created once in the init block
     * below, and reloads clear or overwrite them rather than replacing them.
     */
    @JvmField
    val formatCache: ActualDatasetInfo

    init {
        // The base class's context is read here, during construction, and is the one handed to the
        // FormatDispatcher.
        val context = context
        val helper = ActualDatasetInfo()
        helper.formatsByType = HashMap<Any?, Any?>()
        helper.formats = ArrayList<Any?>()
        helper.namesByDevice = HashMap<Any?, Any?>()
        helper.dispatcher = FormatDispatcher(context)
        helper.typeIndex = LinkedHashMap<Any?, Any?>()
        formatCache = helper
    }

    /**
     * Stays null until the first successful loadDeviceFormatString, which replaces it with a new
     * ComparatorWrapper whose indexMap gives each device type the position of its first
     * FormatString element.
     */
    @JvmField
    var deviceFormatMap: ComparatorWrapper? = null

    /** The position of each device type in the format string, refilled by loadDeviceFormatString. */
    @JvmField
    val bedOrigId = ComparatorWrapper()

    /**
     * The list in its second field is cleared and refilled from the DashboardParamsFilters system
     * option in onDataUpdated, and isValidExpression decides which filter texts become labels.
     */
    @JvmField
    val dashboardFilters: DashboardFilterList = DashboardFilterList(4)

    /**
     * The attached screen. While it is null, results in receive are only logged; otherwise they
     * are posted to the main looper and it is cast to FenneLiaView, or to SCMActivity for the
     * ShowExpandedDevice option.
     */
    @JvmField
    var listener4: BaseActivity? = null

    /**
     * Built by initBedsList from the Domain items that have a bed, searched with Bed.findBedById
     * by the message handlers, and replaced with an empty list by reset.
     */
    lateinit var bedList: ArrayList<Bed>

    /**
     * Set by startMonitor and startMonitorAll and cleared by stopMonitor and reset; starting while
     * it is already true sends a stop request first.
     */
    @JvmField
    var acquiring = false

    /**
     * Cleared by stopWaveforms and by reset; stopWaveforms only logs a warning when it was already
     * false.
     */
    @JvmField
    var waveformAcquiring = false

    /** The bed whose waveforms were last started, which stopWaveforms is given. */
    @JvmField
    var waveformBedId = ""

    @JvmField
    var pendingText = ""

    @JvmField
    var settings: SCMSettings? = null

    @JvmField
    val pendingEvents: ArrayList<Any> = ArrayList()

    @JvmField
    var lastSnapshotId = ""

    @JvmField
    var powerState: PowerState = PowerState.SHUTDOWN

    @JvmField
    var hasMultipleAlarms = false

    @JvmField
    var paused = false

    /**
     * Written by the WaveformViewLength system option, which, unlike the other options, is not
     * saved to the preferences; it starts at 5.
     */
    @JvmField
    var waveformViewLength = 5

    /**
     * Set by onRefreshed after notifications were cleared; the next onActivated or onDeactivated
     * then rebuilds notifications and the badge once and resets the flag.
     */
    @JvmField
    var pendingRefresh = false

    /**
     * Beds in alarm across the whole list, counted by calculateBadge.
     */
    @JvmField
    var totalAlarms = 0

    /**
     * The badge starts empty at INITIAL_COUNT, and bedList gets a list here so the lateinit
     * property is initialized before initBedsList runs.
     */
    init {
        label = ""
        setStatus(INITIAL_COUNT)
        bedList = ArrayList()
    }

    /**
     * Sends a PatientRuleOptionsMessage for one bed through the AlarmFilter module's service, then
     * logs a clinical event: ON_REQUEST when option is above 0, OFF_REQUEST for 0 or a negative
     * value. Nothing is sent when the AlarmFilter module is not registered.
     */
    fun setAlarmFilterForBed(
        bedId: String?,
        option: Int,
        options: SCMAttendanceMode?
    ) {
        val alarmFilterModule = this.serviceHolder!!.getModule("AlarmFilter") as AlarmFilterModule?
        if (alarmFilterModule != null) {
            val service = alarmFilterModule.serviceHolder!!.holder as DGMService
            val message = PatientRuleOptionsMessage(1)
            message.patientId = bedId
            message.ruleId = option
            message.options = options
            service.sendMessage(message.toXml())
            if (option > 0) {
                DGMClinicalLogHelper.sendClinicalEvent(
                    alarmFilterModule,
                    DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_ALARM_FILTER_ON_REQUEST,
                    "bed id: $bedId"
                )
                return
            }
            DGMClinicalLogHelper.sendClinicalEvent(
                alarmFilterModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_ALARM_FILTER_OFF_REQUEST,
                "bed id: $bedId"
            )
        }
    }

    final override fun onAlarmSettingChanged(disabled: Boolean) {
    }

    /**
     * Order matters: the base bootstrap runs first, then the format and name options are parsed,
     * then the swipe receiver is started, and only after that are the bed list, subscriptions and
     * the status request set up.
     */
    final override fun onBootstrapCompleted(error: ErrorInfo?) {
        super.onBootstrapCompleted(error)
        // loadDeviceFormatString and loadDeviceNameFormat cast the SystemOptions module without a
        // null check, so that module must be registered before bootstrap completes.
        loadDeviceFormatString()
        loadDeviceNameFormat()
        val nmg = this.notificationGroup
        if (nmg != null) {
            nmg.listener = this
            // The receiver is created only while none exists; initBedsList repeats the same guard,
            // so whichever runs first creates it and the other reuses it. Its name is
            // "DGM_SWIPE_NOTIF_" followed by the module key set in setServiceHolder.
            if (nmg.swipeReceiver == null) {
                val receiver = DGMNotificationSwipeReceiver(nmg.context, "DGM_SWIPE_NOTIF_" + nmg.moduleKey, nmg.swipeCallback)
                nmg.swipeReceiver = receiver
                receiver.startTracking()
            }
        }
        // The subscriptions and the status request below run only when isCommandPending() is true;
        // the widget update at the end runs either way.
        if (this.isCommandPending()) {
            this.initBedsList()
            // A false result from subscribe is only logged, and bootstrap goes on with the next
            // module.
            val domainModule = this.serviceHolder!!.getModule("Domain") as DomainModule?
            if (domainModule != null && !domainModule.subscribe(this)) {
                Logger2.warn("SCMModule", "subscribeToDomain: subscribe failed!")
            }
            // AlarmFilter, Position and Waveform are joined by adding this module to their
            // subscriptions list directly; the contains check keeps a repeated bootstrap from
            // registering it twice.
            val alarmFilterModule = this.serviceHolder!!.getModule("AlarmFilter") as AlarmFilterModule?
            if (alarmFilterModule != null) {
                val list = alarmFilterModule.subscriptions
                if (list.contains(this)) {
                    Logger2.info("AlarmFilterModule", "subscribe: WARN: already subscribed!")
                    Logger2.warn("SCMModule", "subscribeToAlarmFilters: subscribe failed!")
                } else {
                    list.add(this)
                }
            }
            val positionModule = this.serviceHolder!!.getModule("Position") as PositionModule?
            if (positionModule != null) {
                val list = positionModule.subscriptions
                if (list.contains(this)) {
                    Logger2.info("PositionModule", "subscribe: WARN: already subscribed!")
                    Logger2.warn("SCMModule", "subscribeToPosition: subscribe failed!")
                } else {
                    list.add(this)
                }
            }
            val waveformModule = this.serviceHolder!!.getModule("Waveform") as WaveformModule?
            if (waveformModule != null) {
                val list = waveformModule.subscriptions
                if (list.contains(this)) {
                    Logger2.info("WaveformModule", "subscribe: WARN: already subscribed!")
                    Logger2.warn("SCMModule", "subscribeToWaveforms: subscribe failed!")
                } else {
                    list.add(this)
                    // The current waveform params are pushed to the view right after subscribing.
                    // A listener that is not a FenneLiaView makes the cast throw.
                    val wrArrayList = waveformModule.paramFormats
                    Logger2.info("SCMModule", "onWaveformsParamsFormatString")
                    val activity = this.listener4
                    if (activity != null) {
                        (activity as FenneLiaView).showReadings(wrArrayList)
                    }
                }
            }

            // Alarm events come through the Communication module's own subscription call; reset
            // removes it again with unsubscribeFromAlarmEvents.
            val communicationModule = this.serviceHolder!!.getModule("Communication") as CommunicationModule?
            if (communicationModule != null) {
                communicationModule.subscribeToAlarmEvents(this)
            }

            val domainStatusModule = this.serviceHolder!!.getModule("DomainStatus") as DomainStatusModule?
            if (domainStatusModule != null && !domainStatusModule.subscribe(this)) {
                Logger2.warn("SCMModule", "subscribeToDomainStatus: subscribe failed!")
            }

            // The reply to GetBedsStatus_RQ is handled by the BedRecordBatch branch of receive,
            // whose log text names GetBedsStatusRS; it refreshes the status of every listed bed
            // and the badge.
            Logger2.info("SCMModule", "getBedsStatus")
            (this.serviceHolder!!.holder as DGMService).sendMessage(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>SMARTCENTRALMOBILE</SourceModule><DestinationModule>FenneLiaMobileManager</DestinationModule><Command>GetBedsStatus_RQ</Command><Body /></MobileMessage>"
            )
        }
        this.updateWidget()
    }

    /**
     * Pushes a bed's alarm level to the DomainStatus module under this module's title. The level
     * ordinal is turned into a slot: 2 gives 1, 3 gives 2, 4 gives 3 and any other value stays 0;
     * for example a bed at ordinal 3 is reported in slot 2.
     */
    fun updateStatusOf(bedData: Bed) {
        val module = this.serviceHolder!!.getModule("DomainStatus") as DomainStatusModule?
        if (module != null) {
            val domainStatusItem = CounterEntry()
            domainStatusItem.key = this.title
            domainStatusItem.slot = 0
            when (bedData.status.getLevel().ordinal) {
                2 -> domainStatusItem.slot = 1
                3 -> domainStatusItem.slot = 2
                4 -> domainStatusItem.slot = 3
            }
            module.updateBed(domainStatusItem, bedData.getBedId())
        }
    }

    /**
     * Forwards the event's value to the view's showCount; without an attached listener the event
     * is dropped.
     */
    fun onPowerChanged(audioEvent: AudioEvent) {
        if (this.listener4 != null) {
            (this.listener4 as FenneLiaView).showCount(audioEvent.value)
        }
    }

    /**
     * Only an error-free bootstrap goes on to onBootstrapCompleted; on error a toast built from a
     * string resource is shown and no beds, subscriptions or status request are set up.
     */
    final override fun onBootstrapFinished(error: ErrorInfo?) {
        if (error == null) {
            this.onBootstrapCompleted(error)
            return
        }
        val service = this.serviceHolder!!.holder as DGMService
        service.showToast(service.getString(2131951905))
    }

    /**
     * Sends one MultipleAlarmFilterRequest for the whole bed list instead of one message per bed,
     * then logs ON_REQUEST when selectedOption is above 0 and OFF_REQUEST otherwise, with the
     * list's text form as detail. Nothing happens if the AlarmFilter module is missing.
     */
    fun setAlarmFilterForBeds(
        bedIds: ArrayList<*>,
        selectedOption: Int,
        recursive: Boolean
    ) {
        val module = this.serviceHolder!!.getModule("AlarmFilter") as AlarmFilterModule?
        if (module != null) {
            val serviceHolder = module.serviceHolder
            val service = serviceHolder!!.holder as DGMService
            service.sendMessage(
                (MultipleAlarmFilterRequest(
                    bedIds, selectedOption, recursive, 0
                ).toXml())
            )
            if (selectedOption > 0) {
                DGMClinicalLogHelper.sendClinicalEvent(
                    module,
                    DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_ALARM_FILTER_ON_REQUEST,
                    "beds id: $bedIds"
                )
                return
            }
            DGMClinicalLogHelper.sendClinicalEvent(
                module,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_ALARM_FILTER_OFF_REQUEST,
                "beds id: $bedIds"
            )
        }
    }

    /**
     * On a successful login the badge is rebuilt unconditionally through forcedBadgeUpdate; a
     * failed login only runs the base handling and the log.
     */
    final override fun onLoginCompleted(error: ErrorInfo?) {
        super<DGMBaseDomainModule>.onLoginCompleted(error)
        Logger2.info(
            "SCMModule", String.format(
                "onLoginCompleted: error=%s", error
            )
        )

        if (error == null) {
            this.forcedBadgeUpdate()
        }
    }

    /**
     * Builds a notification state for the bed and, by alarm level ordinal, either shows it or
     * removes it: ordinals 2 to 4 add or replace the bed's entry in the manager's map and post a
     * notification, 0 and 1 dismiss it, and any higher ordinal returns without change. A null bed
     * is logged and ignored.
     */
    fun updateNotify(bedData: Bed?, alarmText: String?, moduleLabel: String?) {
        if (bedData == null) {
            Logger2.warn("SCMModule", "updateSCMNotify: WARN: bed is null!")
            return
        }

        val manager = this.notificationGroup!!
        // The autocheck URI built from the module label is used only in the debug log below.
        val intent = manager.buildAutocheckUri(moduleLabel)

        Logger2.debug(
            "b", String.format(
                "handleUpdateNotify: bed status=%s, intent uri=%s",
                bedData.status, intent
            )
        )

        var existing: NotificationContent? = null
        val statusText: String
        val soundUri: Uri?
        val duration: Int
        // Sound, sound duration and status text are only computed for alert levels (ordinal 2 and
        // above); lower levels get an empty text, no sound and a duration of 0, which is enough
        // for the dismiss path.
        if (bedData.status.getLevel().ordinal >= 2) {
            val lowPriority = manager.lowPrioritySound
            soundUri = bedData.getNotificationSound(manager.soundRepetition, lowPriority)
            duration = SoundHelper.getMediaDuration(manager.context, soundUri)
            statusText = bedData.getStatusText(manager.context)
        } else {
            statusText = ""
            soundUri = null
            duration = 0
        }
        val state = manager.itemToNotificationState(bedData, soundUri, duration, statusText, alarmText)
        val ordinal = bedData.status.getLevel().ordinal
        if (ordinal != 0 && ordinal != 1) {
            if (ordinal != 2 && ordinal != 3 && ordinal != 4) {
                return
            }
            // A group that reports itself invalid is dropped, so the following code takes the path
            // that posts the new notification directly.
            val current = manager.currentGroup
            if (current != null && !current.isValid()) {
                manager.currentGroup = null
            }
            val notificationData = state.notificationData
            val nmap = manager.notifications
            val key = notificationData.id
            // For the first notification, a new group is started from notificationData.copy() and the
            // notification is shown without any level comparison.
            if (nmap.isEmpty()) {
                val groupData = NotificationGroupData()
                manager.currentGroup = groupData
                groupData.data = notificationData.copy()
                manager.notifications[key] = state
                manager.enabled = true
                manager.allNotificationsShown()
                manager.postNotificationWith(notificationData)
                return
            }
            // The scan compares notification ids across every stored state; when several match,
            // the last one visited is kept.
            for (notif in nmap.values) {
                val notification = (notif as SwipeNotificationState).notificationData
                if (notification.id == notificationData.id) {
                    existing = notification
                }
            }
            // The old entry is removed under its own key and the new state is stored under its new
            // key, so a changed key does not leave two entries for one id. The enabled flag tells
            // allNotificationsShown whether the map was modified.
            if (existing != null) {
                val notif = existing.id
                val notifications = manager.notifications
                if (notifications.containsKey(notif)) {
                    notifications.remove(notif)
                    manager.enabled = true
                } else {
                    manager.enabled = false
                }
                manager.allNotificationsShown()
                manager.notifications[key] = state
                manager.enabled = true
                manager.allNotificationsShown()
                val group = manager.currentGroup
                if (group == null) {
                    manager.postNotificationWith(notificationData)
                    return
                }
                val groupData = group.data
                if (groupData.id == existing.id) {
                    manager.postNotificationWith(notificationData)
                    return
                }
                // smallIcon is compared as a priority: the new notification is posted when its
                // value is at least the current group's, otherwise the group's own notification is
                // posted again. For example a new value of 2 against a group value of 3 reposts
                // the group's notification. On API level 22 and below the no-argument
                // postNotification is used instead.
                if (notificationData.smallIcon >= groupData.smallIcon) {
                    manager.postNotificationWith(notificationData)
                    return
                }
                if (Build.VERSION.SDK_INT <= 22) {
                    manager.postNotification()
                    return
                }
                // The group's notification is looked up in the map by the group's id, so that id
                // is expected to be one of the map's keys.
                manager.postNotificationWith((nmap[groupData.id] as SwipeNotificationState).notificationData)
                return
            }
            // No stored state shares this id: the state is added and the same priority comparison
            // against the current group decides which notification is posted.
            manager.notifications[key] = state
            manager.enabled = true
            manager.allNotificationsShown()
            val group = manager.currentGroup
            if (group == null) {
                manager.postNotificationWith(notificationData)
                return
            }
            val groupData = group.data
            if (notificationData.smallIcon >= groupData.smallIcon) {
                manager.postNotificationWith(notificationData)
                return
            }
            if (Build.VERSION.SDK_INT <= 22) {
                manager.postNotification()
                return
            }
            manager.postNotificationWith((nmap[groupData.id] as SwipeNotificationState).notificationData)
            return
        }
        // Ordinals 0 and 1 end here: the bed's state is passed to the manager for dismissal.
        manager.onNotificationDismissed(state)
        // The current group follows the alarms that remain: when its bed's notification is
        // removed, the highest remaining one (or none) takes its place.
        val group = manager.currentGroup
        if (group != null && group.data != null && group.data.id == state.notificationData.id) {
            group.data = manager.findPrimaryNotification()?.copy()
        }
    }

    /**
     * As with login, a successful logout forces a full badge rebuild.
     */
    final override fun onLogout(error: ErrorInfo?) {
        super<DGMBaseDomainModule>.onLogout(error)
        Logger2.info("SCMModule", String.format("onLogout: error=%s", error))
        if (error == null) {
            this.forcedBadgeUpdate()
        }
    }

    /**
     * Logs a clinical click event with the current group's summary and, when the group has data,
     * records a NOTIF_CLICK analytics counter whose LEVEL measure is the smallIcon value. Alarm
     * audio is stopped even when there is no current group.
     */
    final override fun onNotificationClicked() {
        super.onNotificationClicked()
        val currNotifGroupData = this.currentNotifGroupData()
        if (currNotifGroupData != null) {
            Logger2.debug("SCMModule", "onNotificationClicked: $currNotifGroupData")
            DGMClinicalLogHelper.sendClinicalEvent(
                this,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SCM_CLICK,
                currNotifGroupData.getSummary()
            )
            if (currNotifGroupData.data != null) {
                EventRecorder.recordEvent(
                    AnalyticsCounter(
                        AnalyticsEvent.NOTIF_CLICK
                    ).addMeasure(Measure.LEVEL, currNotifGroupData.data.smallIcon)
                )
            }
        }
        this.notificationGroup?.stopAudio()
    }

    /**
     * Dispatches one system option by name. Most cases update the matching SCMSettings field, save
     * it under the same key in the SCM_PREFS preferences and post a runner to the main looper so
     * the UI is changed on the main thread; unknown names are only logged.
     */
    final override fun onDataUpdated(item: PropertyEntry) {
        val sOpt: String
        Logger2.info("SCMModule", "onSystemOptionUpdate: objSysOpt=" + item)
        when (item.name) {
            "GridColumnCount" -> {
                // A non-numeric value makes toInt throw here and leaves the setting unchanged; of
                // the numeric options only UniteAssignFilterAvailability catches the exception.
                val count = item.value.toInt()
                this.settings!!.gridColumnCount = count
                val editor = this.settings!!.preferences.edit()
                editor.putInt("GridColumnCount", this.settings!!.gridColumnCount)
                editor.apply()
                val handler = Handler(Looper.getMainLooper())
                // GridColumnCount and SoundRepetition post the same runner class and differ only
                // in the last argument, 0 and 1.
                handler.post(ModuleIntRunner(this, count, 0))
            }
            "UniteAssignFilterAvailability" -> {
                val avail: Int
                try {
                    avail = item.value.toInt()
                    // In memory the setting holds 1, 2 or 3: a received 1 becomes 2, a received 2
                    // becomes 3 and anything else becomes 1. The saved value passes through
                    // decrementChecked and is limited to 0, 1 or 2, which setServiceHolder reads
                    // back as 1, 2 or 3; for example an option value of "2" is held as 3.
                    this.settings!!.uniteAssignFilterAvailability = when (avail) {
                        1 -> 2
                        2 -> 3
                        else -> 1
                    }
                    val editor = this.settings!!.preferences.edit()
                    editor.putInt(
                        "UniteAssignFilterAvailability", when (ArrayUtils.decrementChecked(
                            this.settings!!.uniteAssignFilterAvailability
                        )) {
                            1 -> 1
                            2 -> 2
                            else -> 0
                        }
                    )
                    editor.apply()
                    val handler = Handler(Looper.getMainLooper())
                    handler.post((ModuleRunner(this, 1)))
                } catch (e: Exception) {
                    sOpt = e.message.toString()
                    Logger2.error(
                        "SCMModule",
                        "onSystemOptionUpdate UniteAssignFilterAvailability error: objSysOpt=" + item + " error=" + sOpt
                    )
                }
            }
            "DeviceFormatString" -> {
                sOpt = item.value
                // loadDeviceFormatString re-reads the option from the SystemOptions module instead
                // of using this value, so the caches follow what that module currently holds.
                this.settings!!.deviceFormatString = sOpt
                val editor = this.settings!!.preferences.edit()
                editor.putString("DeviceFormatString", this.settings!!.deviceFormatString)
                editor.apply()
                this.loadDeviceFormatString()
                val handler = Handler(Looper.getMainLooper())
                handler.post((ModuleStringRunner(this, sOpt, 0)))
            }
            "WaveformViewLength" -> this.waveformViewLength = item.value.toInt()
            "ShowExpandedDevice" -> {
                // This option is not saved; the view only hears about it when the listener is an
                // SCMActivity, because the as? cast yields null for any other listener.
                val expanded = item.value == "1"
                Handler(Looper.getMainLooper()).post { (this.listener4 as? SCMActivity)?.onSCMOptShowExpandedDevice(expanded) }
            }
            "WakeScreen" -> {
                val wakeScreen = item.value == "1"
                // The value is also copied into the notification manager at once, so the next
                // notification uses it without a restart.
                this.settings!!.wakeScreen = wakeScreen
                val editor = this.settings!!.preferences.edit()
                editor.putBoolean("WakeScreen", this.settings!!.wakeScreen)
                editor.apply()
                this.notificationGroup!!.wakeScreen = wakeScreen
            }
            "ShowBedCards" -> {
                val showCard = item.value == "1"
                this.settings!!.showBedCards = showCard
                val editor = this.settings!!.preferences.edit()
                editor.putBoolean("ShowBedCards", this.settings!!.showBedCards)
                editor.apply()
                val handler = Handler(Looper.getMainLooper())
                handler.post((ModuleBooleanRunner(this, showCard, 2)))
            }
            "DeviceNameString" -> {
                sOpt = item.value
                this.settings!!.deviceNameString = sOpt
                val editor = this.settings!!.preferences.edit()
                editor.putString("DeviceNameString", this.settings!!.deviceNameString)
                editor.apply()
                this.loadDeviceNameFormat()
                val handler = Handler(Looper.getMainLooper())
                handler.post((ModuleStringRunner(this, sOpt, 1)))
            }
            "DashboardParamsFilters" -> {
                sOpt = item.value
                // The filter list is cleared before parsing, so a blank value, or XML that fails
                // before the first complete Filter element, leaves it empty, while a parse error
                // later keeps the filters already added.
                val filters = this.dashboardFilters.second as ArrayList<Any?>
                filters.clear()
                if (sOpt != null && !sOpt.isBlank()) {
                    try {
                        val factory = XmlPullParserFactory.newInstance()
                        factory.setNamespaceAware(true)
                        val xpp = factory.newPullParser()
                        xpp.setInput(StringReader(sOpt))
                        var currFilterName: String?
                        var currDashboardFilter: ViewSlot? = null
                        // Each Filter start tag with a non-blank name opens a ViewSlot, the
                        // trimmed text inside becomes its label when isValidExpression accepts it,
                        // and the end tag adds the slot only if a label was set. For example a
                        // Filter named "A" whose text is rejected adds nothing.
                        while (xpp.eventType != XmlPullParser.END_DOCUMENT) {
                            val name = xpp.name
                            if (xpp.eventType == XmlPullParser.START_TAG) {
                                if (name == "Filter") {
                                    currFilterName = xpp.getAttributeValue(null, "name")
                                    if (!currFilterName.isBlank()) {
                                        currFilterName = xpp.getAttributeValue(null, "name")
                                        currDashboardFilter = ViewSlot(currFilterName)
                                    }
                                }
                            } else if (xpp.eventType == XmlPullParser.TEXT) {
                                var value: String
                                val text = xpp.text
                                if (text != null) {
                                    value = xpp.text
                                    if (!value.isBlank() && currDashboardFilter != null) {
                                        value = xpp.text.trim()
                                        if (this.dashboardFilters.isValidExpression(value)) {
                                            currDashboardFilter.label = value
                                        }
                                    }
                                }
                            } else if (xpp.eventType == XmlPullParser.END_TAG && name == "Filter" &&
                                currDashboardFilter != null && !currDashboardFilter.label.isBlank()
                            ) {
                                filters.add(currDashboardFilter)
                                currDashboardFilter = null
                            }
                            xpp.next()
                        }
                    } catch (xppEx: Exception) {
                        xppEx.printStackTrace()
                    }
                }
                val handler = Handler(Looper.getMainLooper())
                // The runner is posted whether or not parsing succeeded, so the view also
                // refreshes when the filters were emptied.
                handler.post((ModuleRunner(this, 0)))
            }
            "EnablePositionAlarmFiltering" -> {
                item.value.equals("1")
            }
            "SoundRepetition" -> {
                val count = item.value.toInt()
                // Only the settings are changed here; onNotifyEvent copies soundRepetition into
                // the manager before each notification, so the new count applies from the next
                // alarm.
                this.settings!!.soundRepetition = count
                val editor = this.settings!!.preferences.edit()
                editor.putInt("SoundRepetition", this.settings!!.soundRepetition)
                editor.apply()
                val handler = Handler(Looper.getMainLooper())
                handler.post(ModuleIntRunner(this, count, 1))
            }
            "ShowLocationName" -> {
                val useLoc = item.value == "1"
                this.settings!!.showLocationName = useLoc
                val editor = this.settings!!.preferences.edit()
                editor.putBoolean("ShowLocationName", this.settings!!.showLocationName)
                editor.apply()
                val handler = Handler(Looper.getMainLooper())
                handler.post((ModuleBooleanRunner(this, useLoc, 0)))
            }
            "EnableLowPriorityNotificationSound" -> {
                val useSound = item.value == "1"
                // Like SoundRepetition, this reaches the manager through onNotifyEvent on the next
                // alarm rather than immediately.
                this.settings!!.lowPrioritySound = useSound
                val editor = this.settings!!.preferences.edit()
                editor.putBoolean(
                    "EnableLowPriorityNotificationSound",
                    this.settings!!.lowPrioritySound
                )
                editor.apply()
                val handler = Handler(Looper.getMainLooper())
                handler.post((ModuleBooleanRunner(this, useSound, 1)))
            }
            else -> Logger2.info(
                "SCMModule",
                "onSystemOptionUpdate: WARN: Not handled! objSysOpt=" + item
            )
        }
    }

    /**
     * On deactivation, notifications are cleared when the Communication module is absent, or when
     * any of its active alarms is generic and hides the beds.
     */
    final override fun onActiveChanged(active: Boolean) {
        if (!active) {
            val communicationModule = this.serviceHolder!!.getModule("Communication") as CommunicationModule?
            if (communicationModule != null) {
                val map = communicationModule.activeAlarms
                if (map.size != 0) {
                    val iter = map.values.iterator()
                    while (iter.hasNext()) {
                        val alarm = iter.next() as Alarm
                        if (alarm.isGeneric() && alarm.hideBeds) {
                            this.notificationGroup!!.clearAllNotifications()
                            break
                        }
                    }
                }
            } else {
                this.notificationGroup!!.clearAllNotifications()
            }
        }

        // The widget is marked unreliable while the module is inactive. Activation refreshes the
        // widget with module data, and deactivation broadcasts a fixed resource string to every
        // widget instead.
        DGMWidgetManager.getInstance(this.context).setSystemUnreliable(!active)
        if (active) {
            this.updateWidget()
            return
        }
        DGMWidgetManager.getInstance(this.context)
            .broadcastToAllWidgets(this.context!!.getString(2131951868))
    }

    /**
     * A refreshed session rebuilds the badge the same way as a successful login.
     */
    final override fun onSessionRefreshed() {
        this.forcedBadgeUpdate()
    }

    /**
     * Closes this `SCMModule` releasing used resources.
     * The subscribed modules, if present, are unsubscribed.
     */
    final override fun reset() {
        // Undoes what onBootstrapCompleted set up: the swipe receiver stops tracking, the manager
        // loses its listener and every present sibling module drops this subscriber. No
        // MonitorStop request is sent; both acquisition flags are only reset locally.
        super.reset()
        val nmg = this.notificationGroup!!
        val receiver = nmg.swipeReceiver
        if (receiver != null) {
            receiver.stopTracking()
            nmg.swipeReceiver = null
        }
        nmg.listener = null
        val module = this.serviceHolder!!.getModule("Domain") as DomainModule?
        if (module != null) {
            module.unsubscribe(this)
        }

        val alarmFilterModule = this.serviceHolder!!.getModule("AlarmFilter") as AlarmFilterModule?
        if (alarmFilterModule != null) {
            alarmFilterModule.unsubscribe(this)
        }

        val positionModule = this.serviceHolder!!.getModule("Position") as PositionModule?
        if (positionModule != null) {
            positionModule.unsubscribe(this)
        }

        val waveformModule = this.serviceHolder!!.getModule("Waveform") as WaveformModule?
        if (waveformModule != null) {
            waveformModule.unsubscribe(this)
        }

        val communicationModule = this.serviceHolder!!.getModule("Communication") as CommunicationModule?
        if (communicationModule != null) {
            communicationModule.unsubscribeFromAlarmEvents(this)
        }

        val domainStatusModule = this.serviceHolder!!.getModule("DomainStatus") as DomainStatusModule?
        if (domainStatusModule != null) {
            domainStatusModule.unsubscribe(this)
        }

        // A new empty list is assigned, so the bed list is empty until the next initBedsList.
        this.bedList = ArrayList()
        this.acquiring = false
        this.waveformAcquiring = false
    }

    /**
     * Must run before bootstrap and before any notification work, because settings and
     * notificationGroup are created here and used later with !!. Every setting is first given its
     * default and then read from the SCM_PREFS preferences with the same default.
     */
    final override fun setServiceHolder(serviceHolder: ModuleManager) {
        this.serviceHolder = serviceHolder
        val applicationContext = (serviceHolder.holder as DGMService).applicationContext

        val scmSettings = SCMSettings()
        val sharedPreferences = applicationContext.getSharedPreferences("SCM_PREFS", Context.MODE_PRIVATE)
        scmSettings.preferences = sharedPreferences
        var availability = 3
        scmSettings.gridColumnCount = 3
        scmSettings.showLocationName = false
        scmSettings.soundRepetition = 1
        scmSettings.deviceFormatString = ""
        scmSettings.wakeScreen = false
        scmSettings.deviceNameString = ""
        scmSettings.lowPrioritySound = false
        scmSettings.showBedCards = false
        scmSettings.uniteAssignFilterAvailability = 1
        this.settings = scmSettings
        scmSettings.gridColumnCount = sharedPreferences.getInt("GridColumnCount", 3)
        scmSettings.showLocationName = sharedPreferences.getBoolean("ShowLocationName", false)
        scmSettings.soundRepetition = sharedPreferences.getInt("SoundRepetition", 1)
        scmSettings.deviceFormatString = sharedPreferences.getString("DeviceFormatString", "")
        scmSettings.wakeScreen = sharedPreferences.getBoolean("WakeScreen", false)
        scmSettings.deviceNameString = sharedPreferences.getString("DeviceNameString", "")
        scmSettings.lowPrioritySound = sharedPreferences.getBoolean("EnableLowPriorityNotificationSound", false)
        scmSettings.showBedCards = sharedPreferences.getBoolean("ShowBedCards", false)
        // Stored values are decoded the reverse way of onDataUpdated: 1 becomes 2, 2 becomes 3 and
        // anything else, including a missing key read as 0, becomes 1.
        val stored = sharedPreferences.getInt("UniteAssignFilterAvailability", 0)
        if (stored != 1) {
            if (stored != 2) {
                availability = 1
            }
        } else {
            availability = 2
        }
        scmSettings.uniteAssignFilterAvailability = availability
        // The identifier taken from a string resource is the module key later passed to
        // findSystemOption for DeviceFormatString, DeviceNameString and ShowExpandedDevice.
        this.identifier = applicationContext.getString(2131952524)
        applicationContext.getString(2131951685)
        val group = SwipeNotificationManager(applicationContext)
        group.moduleKey = ""
        group.builder = null
        group.currentGroup = null
        group.enabled = false
        group.notifications = HashMap()
        group.swipeReceiver = null
        group.listener = null
        // The swipe callback gets the manager itself, so swipes on posted notifications report
        // back to the same manager.
        group.swipeCallback = SwipeCallback(12, group)
        group.vibrate = false
        group.soundRepetition = 1
        group.lowPrioritySound = false
        group.lastTitle = ""
        group.lastText = ""
        group.muted = false
        this.notificationGroup = group
        val title = this.title
        val alarmSettings = (this.serviceHolder!!.holder as DGMService).alarmSettings
        // Without alarm settings from the service, the manager keeps an empty module key and no
        // current group; with them it is registered in notifyChannelMap under this module's title
        // and starts an empty group tagged with that key.
        if (alarmSettings != null) {
            group.moduleKey = title
            group.title = title
            group.builder = alarmSettings
            alarmSettings.notifyChannelMap[title] = group
            val groupData = NotificationGroupData()
            group.currentGroup = groupData
            groupData.moduleKey = group.moduleKey
        }
        val nmg = this.notificationGroup!!
        // Notifications start muted when alarm settings exist and their alerts are turned off.
        nmg.muted = alarmSettings != null && !alarmSettings.alertsEnabled
        nmg.wakeScreen = this.settings!!.wakeScreen
    }

    /**
     * Notifies that the Domain has been invalidated. This function reloads the beds that compose the updated domain.
     */
    final override fun onNext() {
        Logger2.info("SCMModule", java.lang.String.format("onDomainInvalidated -- listener: %s", listener4))
        // The bed list is rebuilt and the status request sent before super.onNext; when
        // isCommandPending() is false nothing happens at all, including the base call.
        if (this.isCommandPending()) {
            this.initBedsList()
            Logger2.info("SCMModule", "getBedsStatus")
            (this.serviceHolder!!.holder as DGMService).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>SMARTCENTRALMOBILE</SourceModule><DestinationModule>FenneLiaMobileManager</DestinationModule><Command>GetBedsStatus_RQ</Command><Body /></MobileMessage>")
            super.onNext()
        }
    }

    /**
     * Updates the widget with the specific information.
     */
    final override fun updateWidget() {
        super.updateWidget()
        Logger2.info("SCMModule", "updateWidget")

        // The base update runs first, then this module is sent to the widget manager, so widgets
        // read the label and status already set by the badge methods.
        DGMWidgetManager.getInstance(this.context).sendModuleUpdate(this)
    }

    /**
     * Returns the identifier of `domainItem`
     *
     * @param domainItem A DomainItem instance
     * @return The identifier of the DomainItem
     */
    final override fun getDomainItemIdentifier(domainItem: DomainItem): String {
        Logger2.info(
            "SCMModule", String.format(
                "getDomainItemIdentifier: domainItem=%s", domainItem
            )
        )

        // An item whose bed id is empty gets the identifier "-1"; any other item is identified by
        // its bed id.
        val bedId = domainItem.bed.id
        return if (bedId.isEmpty()) {
            "-1"
        } else {
            bedId
        }
    }

    /**
     * Answers whether or not an item is supported internally by the module.
     *
     * @param di The DomainItem to check.
     * @return `true` if the DomainItem is supported, `false` otherwise.
     */
    final override fun isVisibleFor(di: DomainItem): Boolean {
        Logger2.info(
            "SCMModule", String.format(
                "isDomainItemSupported: domainItem=%s", di
            )
        )
        // Every domain item is accepted; the item is only logged.
        return true
    }

    /**
     * The technical-alarm removal reply only triggers a badge recalculation; an error is logged
     * but does not stop the recalculation.
     */
    final override fun handleRequest(
        req: AlarmListResponse?,
        error: ServerError?
    ) {
        Logger2.info(
            "SCMModule",
            "onRemoveTechnicalAlarms: {" + this.javaClass.simpleName + "} err=" + error
        )
        this.calculateBadge()
    }

    /**
     * Runs only when alarm notifications are enabled in the application preferences. Each loaded
     * entry is matched to a bed by case-insensitive id; a bed that passes the service filter and
     * is not held back by a pending alarm while alarm filtering is on is notified only if it is at
     * alert level, and every other matched bed has its notification removed.
     */
    final override fun onItemsLoaded(bedDataList: ArrayList<*>) {
        if (AppPreferences.getInstance((this.serviceHolder!!.holder as DGMService)).isAlarmNotificationsDisabled()) {
            Logger2.info("SCMModule", "onMyPatientsBedDataChanged: Alarms disabled by SystemOption")
            return
        }
        for (bedInfo in bedDataList as ArrayList<BedInfo>) {
            for (bed in bedList) {
                if (bedInfo.id.equals(bed.getBedId(), ignoreCase = true)) {
                    if ((this.serviceHolder!!.holder as DGMService).isAllowedByFilter(bed.item.bed) && (!this.isAlarmFilterEnabled() || !bed.hasPendingAlarm())) {
                        if (bed.status.isAlertLevel()) {
                            updateNotify(
                                bed,
                                bed.getDetailsText(),
                                this.title
                            )
                        }
                        break
                    }
                    forceRemoveNotification(bed, this.title)
                    break
                }
            }
        }
    }

    fun onAudioStatusChanged(status: AudioStatus?, error: ErrorInfo?) {
    }

    /**
     * Both activation changes flush a refresh requested by onRefreshed: notifications are
     * re-evaluated for every bed, the badge is recomputed and the flag is cleared so the work runs
     * once.
     */
    final override fun onActivated() {
        if (this.pendingRefresh) {
            recalculateNotifications()
            this.calculateBadge()
            this.pendingRefresh = false
        }
    }

    final override fun onDeactivated() {
        if (this.pendingRefresh) {
            this.recalculateNotifications()
            this.calculateBadge()
            this.pendingRefresh = false
        }
    }

    /**
     * Notifications are cleared at once, but rebuilding them is deferred to the next onActivated
     * or onDeactivated through pendingRefresh.
     */
    final override fun onRefreshed() {
        this.onReset()
        this.pendingRefresh = true
    }

    /**
     * Computes the badge counts. With a selected item that has a known bed, alarms is that bed's
     * device alarm count and deviceAlarms is 1 if it has any, else 0. Without a selection,
     * deviceAlarms counts beds at alert level and alarms sums device alarms over all beds that
     * pass the filters. totalAlarms always counts alert beds over the whole list.
     */
    fun calculateBadge() {
        val alarms: Int
        val deviceAlarms: Int

        this.totalAlarms = 0
        if ((this.hasSelectedItem())) {
            if (this.hasSelectedItem() && this.currentDomainItem()!!.hasBed() && this.currentBed() != null) {
                alarms = this.currentBed()!!.deviceAlarmCount
                deviceAlarms = if (alarms >= 1) 1 else 0
            } else {
                Logger2.debug(
                    "SCMModule", String.format(
                        "calculateBadge: DEBUG: bed not in domain. '%s'",
                        this.currentDomainItem()
                    )
                )
                // A selected item without a bed in the list shows a fixed resource label and
                // status 0, resets totalAlarms and returns before the count-based label is built.
                this.label =
                    (this.serviceHolder!!.holder as DGMService).getString(2131952725)
                this.setStatus(INITIAL_COUNT)
                this.totalAlarms = 0
                (this.serviceHolder!!.holder as DGMService).notifyModuleBadgesUpdated()
                this.updateWidget()
                return
            }
        } else {
            deviceAlarms = this.countAlarmBeds()
            alarms = this.countDeviceAlarms()
        }

        this.totalAlarms = this.countAlarmBeds()
        Logger2.info(
            "SCMModule", String.format(
                "calculateBadge: alarms=%d, deviceAlarms=%d, totalAlarms=%d, hasCurrentSelectedDomainItem=%s",
                deviceAlarms,
                alarms,
                this.totalAlarms,
                this.hasSelectedItem()
            )
        )
        val previousStatus = this.currentStatus
        // The label is rebuilt unless the previous status equals both counts. Example without
        // selection: bed A at alert with 2 device alarms, bed B not at alert with 1 and bed C at
        // alert with 0 give deviceAlarms 2 and alarms 3; status becomes 2 and the third format
        // string is filled with 3 and 2.
        if (previousStatus != deviceAlarms || previousStatus != alarms) {
            this.setStatus(deviceAlarms)
            // Status 0 uses a plain resource string, status 1 and any higher status use two
            // different format strings that both receive alarms and then deviceAlarms.
            this.label = when (currentStatus) {
                INITIAL_COUNT -> (this.serviceHolder!!.holder as DGMService).getString(2131952537)
                1 -> java.lang.String.format(
                    (this.serviceHolder!!.holder as DGMService).getString(2131952536),
                    alarms,
                    deviceAlarms
                )
                else -> java.lang.String.format(
                    (this.serviceHolder!!.holder as DGMService).getString(2131952535),
                    alarms,
                    deviceAlarms
                )
            }
            (this.serviceHolder!!.holder as DGMService).notifyModuleBadgesUpdated()
        }
        // The widget is refreshed on every run, including when the status did not change.
        this.updateWidget()
    }

    /**
     * A null or empty value passes; any other value passes only when it equals "INDICATIONSMOBILE"
     * ignoring case.
     */
    final override fun validate(s: String?): Boolean {
        return if (s != null && !s.isEmpty()) {
            s.equals("INDICATIONSMOBILE", true)
        } else {
            true
        }
    }

    /**
     * Builds the same kind of state as updateNotify, with an empty alarm text, and hands it to the
     * manager for dismissal whatever the bed's level. Unlike the dismiss path of updateNotify, the
     * current group is not reassigned afterwards.
     */
    fun forceRemoveNotification(bedData: Bed, alarmText: String?) {
        val duration: Int
        val soundUri: Uri?
        val statusText: String
        val manager = this.notificationGroup!!
        val intent = manager.buildAutocheckUri(alarmText)
        Logger2.debug(
            "b", String.format(
                "forceRemoveNotification: bed status=%s, intent uri=%s", bedData.status, intent
            )
        )

        if (bedData.status.getLevel().ordinal >= 2) {
            val lowPriority = manager.lowPrioritySound
            soundUri = bedData.getNotificationSound(manager.soundRepetition, lowPriority)
            duration = SoundHelper.getMediaDuration(manager.context, soundUri)
            statusText = bedData.getStatusText(manager.context)
        } else {
            statusText = ""
            soundUri = null
            duration = 0
        }

        val state = manager.itemToNotificationState(bedData, soundUri, duration, statusText, "")
        manager.onNotificationDismissed(state)
    }

    /**
     * Uses the same counting rules as calculateBadge but always sets status and label and notifies
     * the service. It does not touch totalAlarms and does not refresh the widget.
     */
    fun forcedBadgeUpdate() {
        val alarms: Int
        val deviceAlarms: Int
        if (this.hasSelectedItem()) {
            if (!this.hasSelectedItem() || !this.currentDomainItem()!!.hasBed() || this.currentBed() == null) {
                Logger2.debug(
                    "SCMModule", String.format(
                        "forcedBadgeUpdate: DEBUG: bed not in domain. '%s'",
                        this.currentDomainItem()
                    )
                )
                this.label =
                    (this.serviceHolder!!.holder as DGMService).getString(2131952725)
                this.setStatus(INITIAL_COUNT)
                (this.serviceHolder!!.holder as DGMService).notifyModuleBadgesUpdated()
                return
            } else {
                alarms = this.currentBed()!!.deviceAlarmCount
                deviceAlarms = if (alarms >= 1) 1 else 0
            }
        } else {
            deviceAlarms = this.countAlarmBeds()
            alarms = this.countDeviceAlarms()
        }
        Logger2.info(
            "SCMModule", String.format(
                "forcedBadgeUpdate: alarms=%d, deviceAlarms=%d, hasCurrentSelectedDomainItem=%s",
                deviceAlarms,
                alarms,
                this.hasSelectedItem()
            )
        )
        this.setStatus(deviceAlarms)
        this.label = when (currentStatus) {
            INITIAL_COUNT -> (this.serviceHolder!!.holder as DGMService).getString(2131952537)
            1 -> java.lang.String.format(
                (this.serviceHolder!!.holder as DGMService).getString(2131952536),
                alarms,
                deviceAlarms
            )
            else -> java.lang.String.format(
                (this.serviceHolder!!.holder as DGMService).getString(2131952535),
                alarms,
                deviceAlarms
            )
        }
        (this.serviceHolder!!.holder as DGMService).notifyModuleBadgesUpdated()
    }

    /**
     * Passes the action and the bed name to the view only when a listener is attached and the
     * counter group has a bed.
     */
    final override fun onItemAction(group: CounterMap, action: Int) {
        if (listener4 != null && group.hasBed()
        ) {
            (listener4 as FenneLiaView).updateDomainStatus(
                action, group.getBedName()
            )
        }
    }

    /**
     * Returns the manager's current group, or null when there is no manager or no group; only the
     * null case is logged.
     */
    fun currentNotifGroupData(): NotificationGroupData? {
        val objNotifGroupData = this.notificationGroup?.currentGroup
        if (objNotifGroupData == null) {
            Logger2.info("SCMModule", "DGMNotifGroupData: WARN: no info in the stack")
        }
        return objNotifGroupData
    }

    final override fun onStatusChanged() {
        val activity = this.listener4
        if (activity != null) {
            (activity as FenneLiaView).onSCMStatusChanged()
        }
    }

    /** The webcam module's camera and privacy changes reach the screens as a status change. */
    final override fun onConfigAdded(config: records.CameraConfig) = onStatusChanged()

    final override fun onConfigRemoved(config: records.CameraConfig) = onStatusChanged()

    final override fun onPrivacyModeChanged(enabled: Boolean) = onStatusChanged()

    final override fun setPrivacyStatus(config: records.CameraConfig, private: Boolean) = onStatusChanged()

    /**
     * Every webcam callback, whatever its arguments, is reduced to the same status-change notice
     * for the view.
     */
    final override fun onDataRecord(record: records.DataRecord, error: Any?) = onStatusChanged()

    /**
     * Looks the selected item's bed up in bedList; returns null when nothing is selected or the
     * item has no bed.
     */
    fun currentBed(): Bed? {
        return if (this.hasSelectedItem() && this.currentDomainItem()!!.hasBed()
        ) {
            Bed.findBedById(
                (this.currentDomainItem()!!.getBedId()), (bedList)
            )
        } else {
            null
        }
    }

    fun currentDomainItem(): DomainItem? {
        return if (this.hasSelectedItem()) {
            this.selectedItem.item
        } else {
            null
        }
    }

    /**
     * The reply to adding technical alarms, like the removal reply, only recalculates the badge;
     * the error is logged.
     */
    final override fun handleAlarms(
        req: AddTechnicalAlarmsRequest?,
        error: ServerError?
    ) {
        Logger2.info(
            "SCMModule",
            "onAddTechnicalAlarms: {" + this.javaClass.simpleName + "} err=" + error
        )
        this.calculateBadge()
    }

    /**
     * Counts beds that pass the service filter, are at alert level and, when alarm filtering is
     * on, have no pending alarm. For example, with filtering on, an alerting bed with a pending
     * alarm is not counted.
     */
    fun countAlarmBeds(): Int {
        var count = 0
        for (bed in bedList) {
            if ((this.serviceHolder!!.holder as DGMService).isAllowedByFilter(bed.item.bed) && (bed.status.isAlertLevel() &&
                        (!this.isAlarmFilterEnabled() || !bed.hasPendingAlarm()))
            ) {
                ++count
            }
        }
        return count
    }

    /**
     * Clears all notifications when the manager exists; bed data and the badge are left as they
     * are.
     */
    final override fun onReset() {
        val manager = this.notificationGroup
        if (manager != null) {
            manager.clearAllNotifications()
        }
    }

    /**
     * Sums deviceAlarmCount over the beds that pass the same filter and pending-alarm checks as
     * countAlarmBeds, but without requiring alert level, so a bed not at alert level still adds
     * its device alarms.
     */
    fun countDeviceAlarms(): Int {
        var count = 0
        for (bed in bedList) {
            if ((this.serviceHolder!!.holder as DGMService).isAllowedByFilter(bed.item.bed) && (!this.isAlarmFilterEnabled() || !bed.hasPendingAlarm())
            ) {
                count += bed.deviceAlarmCount
            }
        }
        return count
    }

    /**
     * Reads the WaveformsLimits XML from the application preferences. A blank value gives null, a
     * parse failure gives an empty list and otherwise there is one entry per WaveformLimit
     * element.
     */
    fun parseWaveformLimits(): ArrayList<GestureOffset>? {
        val limits =
            (AppPreferences.getInstance((this.serviceHolder!!.holder as DGMService).applicationContext).holder as SharedPreferences).getString(
                "WaveformsLimits", ""
            )
        // A blank setting means that no limits are configured.
        if (limits!!.isBlank()) {
            return null
        }

        val waveformList = ArrayList<GestureOffset>()
        val factory = XmlPullParserFactory.newInstance()
        factory.setNamespaceAware(true)
        val xpp = factory.newPullParser()
        xpp.setInput(StringReader(limits))
        try {
            while (xpp.eventType != XmlPullParser.END_DOCUMENT) {
                val name = xpp.name
                if (xpp.eventType == XmlPullParser.START_TAG && name != null) {
                    // Each WaveformLimit start tag appends an entry and the child tags fill the
                    // last one: par_id and uom_id as integers into offsetX and offsetY, max_value
                    // and min_value as floats into scaleX and scaleY. For example a WaveformLimit
                    // with par_id 5 and max_value 1.5 yields offsetX 5 and scaleX 1.5. A child tag
                    // before any WaveformLimit makes last() throw, which the catch turns into an
                    // empty list.
                    when (name) {
                        "par_id" -> waveformList.last().offsetX = xpp.nextText().toInt()
                        "uom_id" -> waveformList.last().offsetY = xpp.nextText().toInt()
                        "max_value" -> waveformList.last().scaleX = xpp.nextText().toFloat()
                        "min_value" -> waveformList.last().scaleY = xpp.nextText().toFloat()
                        "WaveformLimit" -> waveformList.add(GestureOffset())
                    }
                }
                xpp.next()
            }
            return waveformList
        } catch (e: Exception) {
            return ArrayList()
        }
    }

    /**
     * False when the WebCam module is not registered; otherwise true only if the key is one of its
     * camera configurations.
     */
    fun hasWebCam(valueKey: String?): Boolean {
        val module = this.serviceHolder!!.getModule("WebCam") as WebCamModule? ?: return false
        return module.cameraConfigs.containsKey(valueKey)
    }

    /**
     * Rebuilds the bed list from the Domain items and attaches pending alarm filters and bed
     * counts by bed id. The Domain, AlarmFilter and Waveform modules are cast without null checks,
     * so all three must be registered.
     */
    fun initBedsList() {
        Logger2.info("SCMModule", "initSCMBedsList")
        this.bedList.clear()
        val group = this.notificationGroup!!
        group.listener = this
        if (group.swipeReceiver == null) {
            val receiver = DGMNotificationSwipeReceiver(group.context, "DGM_SWIPE_NOTIF_" + group.moduleKey, group.swipeCallback)
            group.swipeReceiver = receiver
            receiver.startTracking()
        }
        val patients =
            (this.serviceHolder!!.getModule("Domain") as DomainModule).buildDomainItems(false) as ArrayList<DomainItem>
        for (item in patients) {
            if (item.hasBed()) {
                val bedData = Bed(item)
                bedList.add(bedData)
            }
        }
        val alarms = (this.serviceHolder!!.getModule("AlarmFilter") as AlarmFilterModule).filtersByBed
        val waveformModule = this.serviceHolder!!.getModule("Waveform") as WaveformModule
        // The waveform bed counts are copied into a new map before the loop, so changes made to
        // the module's map during the loop are not seen.
        val counters = HashMap<Any?, Any?>(waveformModule.bedCounts as Map<*, *>)
        for (patient in bedList) {
            if (alarms.containsKey(patient.getBedId())) {
                patient.pendingAlarm = alarms[patient.getBedId()] as AlarmEvent?
            }
            if (counters.containsKey(patient.getBedId())) {
                patient.patientInfo = counters[patient.getBedId()] as BedCount?
            }
        }
        // The label is set to a fixed resource string; the count-based label only appears after
        // the next badge calculation.
        this.label = (this.serviceHolder!!.holder as DGMService).getString(2131952724)
    }

    fun onAlarmDismissed(alarm: AudioEvent, released: Boolean) {
    }

    /**
     * Alarm filtering counts as off when the AlarmFilter module is not registered.
     */
    fun isAlarmFilterEnabled(): Boolean {
        val module = this.serviceHolder!!.getModule("AlarmFilter") as AlarmFilterModule? ?: return false
        return module.alarmsEnabled
    }

    /**
     * Parses the DeviceFormatString system option into formatCache, deviceFormatMap and bedOrigId
     * and returns true; when the option is missing it logs, returns false and leaves the previous
     * data in place.
     */
    fun loadDeviceFormatString(): Boolean {
        Logger2.info("SCMModule", "loadDeviceFormatString")
        val module =
            this.serviceHolder!!.getModule("SystemOptions") as SystemOptionsModule
        val option = module.findSystemOption(this.identifier, "DeviceFormatString")

        if (option != null) {
            val formatString = option.value
            val helper = this.formatCache
            // formatsByType, formats and the dispatcher entries are emptied before parsing;
            // typeIndex is not cleared here, so it keeps types from earlier loads and a repeated
            // type gets its newest position.
            val filters = helper.formatsByType as HashMap<Any?, Any?>
            filters.clear()
            val formats = helper.formats as ArrayList<Any?>
            formats.clear()
            val hierarchy = helper.dispatcher as FormatDispatcher
            (hierarchy.entries as HashMap<*, *>).clear()
            var mapIndex2 = 0
            try {
                val factory = XmlPullParserFactory.newInstance()
                factory.setNamespaceAware(true)
                val parser = factory.newPullParser()
                parser.setInput(StringReader(formatString))
                var currentIndex = 0
                var eventType = parser.eventType
                var currentLabel: String? = ""
                var currentDeviceType: String? = ""
                var currentStringDetailName: String? = ""
                var deviceFormat: DeviceFormatSet? = null
                var stringDetail: DeviceFormat? = null
                mapIndex2 = 0
                // Tag names are matched ignoring case. A FormatString element opens a
                // DeviceFormatSet for its DeviceType, a StringDetail element opens a DeviceFormat
                // with its type and label, and text is only taken while a StringDetail is open;
                // that text is appended to the detail and also added to the dispatcher with the
                // device type, detail type and label.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val name = parser.name
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equals("FormatString", ignoreCase = true)) {
                            val key = parser.getAttributeValue(null, "DeviceType")
                            deviceFormat = DeviceFormatSet()
                            deviceFormat.type = key

                            currentDeviceType = parser.getAttributeValue(null, "DeviceType")
                            (helper.typeIndex as LinkedHashMap<Any?, Any?>)[currentDeviceType] = currentIndex
                            currentIndex++
                        } else if (name.equals("StringDetail", ignoreCase = true)) {
                            val stringDetailType = parser.getAttributeValue(null, "type")
                            stringDetail = DeviceFormat()
                            ArrayList<Any?>()
                            stringDetail.type = stringDetailType
                            stringDetail.template = ""

                            currentStringDetailName = parser.getAttributeValue(null, "type")
                            currentLabel = parser.getAttributeValue(null, "label")
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Closing a FormatString stores the set both in the type map and in the
                        // ordered list, so a repeated device type appears twice in the list while
                        // the map keeps the last set.
                        if (name.equals("FormatString", ignoreCase = true) && deviceFormat != null) {
                            filters[deviceFormat.type] = deviceFormat
                            formats.add(deviceFormat)
                        } else if (name.equals("StringDetail", ignoreCase = true) && deviceFormat != null) {
                            deviceFormat.formats[stringDetail!!.type] = stringDetail
                            stringDetail = null
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        val text = parser.text
                        if (!text.isEmpty() && stringDetail != null) {
                            stringDetail.append(text)
                            hierarchy.add(
                                currentDeviceType,
                                currentStringDetailName,
                                text,
                                currentLabel
                            )
                        }
                    }
                    eventType = parser.next()
                }
            } catch (xppEx: Exception) {
                xppEx.printStackTrace()
            }
            val listForComparator = ArrayList<String>()
            for (next in formats) {
                val objDeviceFormat = next as DeviceFormatSet
                listForComparator.add(objDeviceFormat.type)
            }
            val dfMap = ComparatorWrapper()
            val indexMap = HashMap<String, Int>()
            dfMap.indexMap = indexMap
            indexMap.clear()
            var mapIndex = 0
            // Each type gets the position of its first appearance in list order; for example sets
            // typed A, B, A give A 0 and B 1.
            for (value in listForComparator) {
                if (!indexMap.containsKey(value)) {
                    indexMap[value] = mapIndex
                    ++mapIndex
                }
            }
            deviceFormatMap = dfMap

            val listForComparator2 = ArrayList<String>()
            for (next in formats) {
                val objDeviceFormat = next as DeviceFormatSet
                listForComparator2.add(objDeviceFormat.type)
            }
            // bedOrigId is filled with the same first-appearance positions, but its existing map
            // is cleared and reused instead of being replaced.
            val origIndexMap = bedOrigId.indexMap
            origIndexMap.clear()
            for (value in listForComparator2) {
                if (!origIndexMap.containsKey(value)) {
                    origIndexMap[value] = mapIndex2
                    ++mapIndex2
                }
            }
            return true
        }
        Logger2.warn(
            "SCMModule", "loadDeviceFormatString: WARN: Unable to load 'DeviceFormatString' !!"
        )
        return false
    }

    /**
     * The badge is recomputed before the base class handles the domain change.
     */
    final override fun onBack() {
        Logger2.info(
            "SCMModule", java.lang.String.format(
                "onDomainChanged -- listener: %s", listener4
            )
        )

        this.calculateBadge()
        super.onBack()
    }

    /**
     * Parses the DeviceNameString system option into formatCache.namesByDevice, one name per
     * NameString element keyed by its DeviceType; a missing option is logged and the old names
     * stay.
     */
    fun loadDeviceNameFormat() {
        Logger2.info("SCMModule", "loadDeviceNameFormat")
        val module =
            this.serviceHolder!!.getModule("SystemOptions") as SystemOptionsModule
        val option = module.findSystemOption(this.identifier, "DeviceNameString")
        if (option != null) {
            val activity = option.value
            val deviceNamesCache = formatCache.namesByDevice as HashMap<Any?, Any?>
            deviceNamesCache.clear()
            try {
                val factory = XmlPullParserFactory.newInstance()
                factory.setNamespaceAware(true)
                val parser = factory.newPullParser()
                parser.setInput(StringReader(activity))
                var eventType = parser.eventType
                var deviceType: String? = ""
                var deviceName: String? = ""
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val name = parser.name
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equals("NameString", ignoreCase = true)) {
                            deviceType = parser.getAttributeValue(null, "DeviceType")
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (name.equals("NameString", ignoreCase = true) && deviceType != null) {
                            deviceNamesCache[deviceType] = deviceName
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        val text = parser.text
                        if (deviceType != null && !deviceType.isEmpty()) {
                            // A text of exactly "\n" becomes an empty name. deviceType and
                            // deviceName carry over after an element ends, so text between
                            // elements replaces deviceName, and a following NameString with no
                            // text of its own gets that value.
                            deviceName = if (text != null && !text.equals("\n", ignoreCase = true)) text else ""
                        }
                    }
                    eventType = parser.next()
                }
            } catch (xppEx: Exception) {
                xppEx.printStackTrace()
            }
            return
        }
        Logger2.warn(
            "SCMModule", "loadDeviceNameFormat: WARN: Unable to load 'DeviceNameString' !!"
        )
    }

    /** Whether the module's ShowExpandedDevice system option is "1". */
    fun isPumpDisplayEnabled(): Boolean {
        // Also false when no service holder or no SystemOptions module is available.
        val module = this.serviceHolder?.getModule("SystemOptions") as SystemOptionsModule? ?: return false
        return module.findSystemOption(this.identifier, "ShowExpandedDevice")?.value == "1"
    }

    /**
     * Reads the ShowDISLabel flag from the application preferences, false when it is not set.
     */
    fun showDISLabelEnabled(): Boolean {
        return (AppPreferences.getInstance(
            (this.serviceHolder!!.holder as DGMService).applicationContext
        ).holder as SharedPreferences).getBoolean(
            "ShowDISLabel", false
        )
    }

    /**
     * The base class handles the deselection first, then the badge is rebuilt for the whole list.
     */
    final override fun showItem(domainItem: DomainItem?) {
        Logger2.info(
            "SCMModule", String.format(
                "onDomainItemDeselected: domainItem=%s", domainItem
            )
        )
        super.showItem(domainItem)
        this.forcedBadgeUpdate()
    }

    /**
     * On success, the first bed whose id matches the filter's bed id ignoring case stores the
     * filter as its pending alarm and is then either notified or has its notification removed. An
     * unknown bed returns silently, without a badge update or view callback. On error only the
     * view is told, with a null filter.
     */
    fun onAlarmFilterResult(alarmFilter: AlarmEvent?, error: ErrorInfo?) {
        if (error == null) {
            var patientData: Bed? = null
            for (bed in this.bedList) {
                if (bed.getBedId().equals(alarmFilter!!.bedId, true)) {
                    patientData = bed
                    break
                }
            }
            if (patientData == null) {
                return
            }
            patientData.pendingAlarm = alarmFilter
            if (!AppPreferences.getInstance(this.serviceHolder!!.holder as DGMService).isAlarmNotificationsDisabled() &&
                (this.serviceHolder!!.holder as DGMService).isAllowedByFilter(patientData.item.bed) &&
                (!this.isAlarmFilterEnabled() || !patientData.hasPendingAlarm() && patientData.status.isAlertLevel())
            ) {
                updateNotify(patientData, patientData.getDetailsText(), this.title)
            } else {
                forceRemoveNotification(patientData, this.title)
            }
            this.calculateBadge()
            if (this.listener4 != null) {
                (this.listener4 as FenneLiaView).onAlarmFilterChanged(
                    alarmFilter, error
                )
            }
            return
        }
        if (this.listener4 != null) {
            (this.listener4 as FenneLiaView).onAlarmFilterChanged(null, error)
        }
    }

    /**
     * Entry point for showing a bed's alarm: it gives up, with a log, when notifications are
     * disabled by the application preferences, when the bed, its domain bed, the manager or the
     * context is missing, and when the service filter or a pending alarm with filtering on
     * excludes the bed.
     */
    fun onNotifyEvent(bedData: Bed?, alarmText: String?) {
        Logger2.info("SCMModule", "onNotifyEvent: alarmText=" + alarmText + ", bed=" + bedData)

        if (AppPreferences.getInstance((this.serviceHolder!!.holder as DGMService)).isAlarmNotificationsDisabled()) {
            Logger2.info("SCMModule", "onNotifyEvent: Alarms disabled by SystemOption")
            return
        }
        if (bedData == null) {
            Logger2.warn("SCMModule", "onNotifyEvent: WARN: Could not show notification, bed is null!")
            return
        }
        val bedId = bedData.item.bed
        if (bedId == null) {
            Logger2.warn(
                "SCMModule",
                "onNotifyEvent: WARN: Could not show notification, bedData is null!"
            )
            return
        }
        if (notificationGroup == null) {
            Logger2.warn("SCMModule", "onNotifyEvent: WARN: NotificationGroup null!")
            return
        }
        if (this.context == null) {
            Logger2.warn("SCMModule", "onNotifyEvent: WARN: Context null!")
            return
        }
        if ((this.serviceHolder!!.holder as DGMService).isAllowedByFilter(bedId) && (!this.isAlarmFilterEnabled() || !bedData.hasPendingAlarm())) {
            (AppPreferences.getInstance(this.context).holder as SharedPreferences).getBoolean("EnableAlarmAudio", true)
            // The vibration preference, the repetition count and the low-priority sound flag are
            // copied into the manager just before updateNotify, so each notification uses the
            // current values.
            this.notificationGroup!!.vibrate =
                (AppPreferences.getInstance(this.context).holder as SharedPreferences).getBoolean("EnableAlarmVibration", true)
            AppPreferences.getInstance(this.context).isAlarmNotificationsDisabled()
            val manager = this.notificationGroup!!
            manager.soundRepetition = this.settings!!.soundRepetition
            manager.lowPrioritySound = this.settings!!.lowPrioritySound
            updateNotify(bedData, alarmText, this.title)
            return
        }
        Logger2.debug("SCMModule", "onNotifyEvent: DEBUG: notification not shown due to filter constraints.")
    }

    /**
     * The selection is wrapped in a new container and the badge is recomputed for that one item.
     */
    final override fun updateItem(item: DomainItem) {
        Logger2.info(
            "SCMModule", String.format(
                "onDomainItemSelected: domainItem=%s", item
            )
        )

        this.selectedItem = DomainItemContainer(item)
        this.calculateBadge()
    }

    /**
     * Logs a clinical show event made of the alarm state, the current group's summary and the
     * sensor type, and records a NOTIF_SHOW counter with the group's smallIcon as LEVEL. Nothing
     * is logged when notifications are turned off for the application or disabled by the
     * application preferences.
     */
    fun onNotificationDisplayed(
        alarmState: String?,
        sensorType: String?
    ) {
        Logger2.info(
            "c", "onNotificationDisplayed: wnd=" + alarmState + ", optionalData=" + sensorType
        )
        if (!FileUtils.areNotificationsEnabled(this.context)) {
            Logger2.warn(
                "SCMModule",
                "onNotificationDisplayed: WARN: notifications not enabled for application!"
            )
            return
        }
        if (AppPreferences.getInstance(this.context).isAlarmNotificationsDisabled()) {
            Logger2.warn(
                "SCMModule",
                "onNotificationDisplayed: WARN: notifications disabled by system options"
            )
            return
        }
        val currNotifGroupData = this.currentNotifGroupData()
        if (currNotifGroupData != null) {
            Logger2.debug("SCMModule", "onNotificationDisplayed: " + currNotifGroupData + ", " + sensorType)
            val eventText = alarmState + " " + currNotifGroupData.getSummary() + " " + sensorType
            DGMClinicalLogHelper.sendClinicalEvent(
                this,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_SCM_SHOW,
                eventText
            )
            if (currNotifGroupData.data != null) {
                EventRecorder.recordEvent(
                    AnalyticsCounter(
                        AnalyticsEvent.NOTIF_SHOW
                    ).addMeasure(Measure.LEVEL, currNotifGroupData.data.smallIcon)
                )
                return
            }
            Logger2.debug(
                "SCMModule",
                "onNotificationDisplayed: cannot record event: objNotifItem.mobjData is null!"
            )
            return
        }
        Logger2.warn(
            "SCMModule",
            "onNotificationDisplayed: WARN: notification item is null!"
        )
    }

    /**
     * Sends every bed that passes the service filter and is not held back by a pending alarm
     * through onNotifyEvent, which repeats those checks and updateNotify then shows or removes
     * each bed's notification by level.
     */
    fun recalculateNotifications() {
        Logger2.info("SCMModule", "recalculateNotifications")

        for (bed in this.bedList) {
            if ((this.serviceHolder!!.holder as DGMService).isAllowedByFilter(bed.item.bed) && (!this.isAlarmFilterEnabled() || !bed.hasPendingAlarm())
            ) {
                onNotifyEvent(bed, bed.getDetailsText())
            }
        }
    }

    /**
     * Forwards the event's value to the view's onAlarmsReleased when a listener is attached.
     */
    fun onAlarmReleased(alarm: AudioEvent) {
        if (this.listener4 != null) {
            (this.listener4 as FenneLiaView).onAlarmsReleased(alarm.value)
        }
    }

    /**
     * The snapshot id is placed inside a CDATA section between the fixed message prefix and
     * suffix; a null id throws on !!. The answer is handled by the
     * DeviceEventByUniteSnapshotResponse branch of receive.
     */
    fun requestDeviceEventByUniteSnapshotId(uniteSnapshotId: Int?) {
        Logger2.info("SCMModule", "requestDeviceEventByUniteSnapshotId UniteSnapshotId=" + uniteSnapshotId)
        val service = this.serviceHolder!!.holder as DGMService
        MessageUtils.send(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>SMARTCENTRALMOBILE</SourceModule><DestinationModule>FenneLiaMobileManager</DestinationModule><Command>GetDeviceEventByUniteSnapshot_RQ</Command><Body><GetDeviceEventByUniteSnapshot><UniteSnapshotId><![CDATA[",
            uniteSnapshotId!!.toString(),
            "]]></UniteSnapshotId></GetDeviceEventByUniteSnapshot></Body></MobileMessage>",
            service
        )
    }

    fun startMonitor(bedData: Bed) {
        Logger2.info(
            "SCMModule", "startMonitor: has_devices=" + !bedData.getDevicesList()
                .isEmpty() + ", bed=" + bedData
        )
        // A start while already acquiring first sends MonitorStop_RQ through stopMonitor, so one
        // monitor request is open at a time.
        if (this.acquiring) {
            Logger2.warn("SCMModule", "startMonitor: WARN: already acquiring!")
            this.stopMonitor()
        }

        this.acquiring = true
        val service = this.serviceHolder!!.holder as DGMService

        // The bed id is inserted into the ID element as it is, without a CDATA section.
        MessageUtils.send(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage>" +
                    "    <SourceModule>SMARTCENTRALMOBILE</SourceModule>" +
                    "    <DestinationModule>FenneLiaMobileManager</DestinationModule>" +
                    "    <Command>MonitorStart_RQ</Command>" +
                    "    <Body>" +
                    "        <ID>", bedData.item.getBedId(), "</ID>" +
                    "    </Body>" +
                    "</MobileMessage>", service
        )
    }

    /**
     * Handles the server reply types listed below and returns true for each of them, even when
     * nothing was delivered because no listener is attached; false is returned only for any other
     * message type.
     */
    final override fun receive(response: ParsedMessage): Boolean {
        Logger2.info(
            "SCMModule", "onCommandReceived: " + response.javaClass.simpleName
        )

        var result = ""

        if (response is UpdateStatusResponse) {
            // The status is parsed from the reply even when the reply reports an error; it is also
            // passed to the ActionRunner below.
            val status = RunState.fromName(response.status)
            var bedData: Bed? = null
            val error: ServerError?
            if (!response.isOk()) {
                error = ServerError(response.description, response.errorCode)
            } else {
                val patientId = response.bedId
                // On success the bed's status, alarm text, device alarm count and disconnected flag are
                // replaced together. The domain status and badge are then recomputed, and an
                // unknown bed id is only logged.
                bedData = Bed.findBedById(patientId, bedList)
                if (bedData != null) {
                    bedData.status = AlarmInfo(status)
                    bedData.details = response.alarmText
                    bedData.deviceAlarmCount = response.countDeviceAlarms()
                    bedData.disconnected = response.cdasDisconnectedAlarm
                    this.updateStatusOf(bedData)
                    this.calculateBadge()
                } else {
                    Logger2.warn(
                        "SCMModule",
                        "UpdateStatusRQ: WARN: bed '" + patientId + "' not found in the current list"
                    )
                }
                error = null
            }
            // A found bed that the service filter rejects, with filtering off or no pending alarm,
            // stops here: no notification, acknowledgement or listener callback follows, though
            // its stored status was already updated above.
            if (bedData != null && !(this.serviceHolder!!.holder as DGMService).isAllowedByFilter(bedData.item.bed) &&
                (!this.isAlarmFilterEnabled() || !bedData.hasPendingAlarm())
            ) {
                Logger2.info(
                    "SCMModule",
                    "onCommandReceived:UpdateStatusRQ: the event is not propagated due to filter settings."
                )
                return true
            }
            val alarmRange = response.alarmText
            if (alarmRange != null) {
                // The alarm text is split on ";" and the non-empty parts are joined with the
                // system line separator. For example "A;;B;" splits into A, empty, B (trailing
                // empties are dropped) and becomes "A", a line separator and "B".
                val parts = alarmRange.split(";".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                for (i in parts.indices) {
                    if (!parts[i].isEmpty()) {
                        result = StringBuilder(result).append(parts[i])
                            .toString()
                        if (i != parts.size - 1) {
                            result = StringBuilder(result).append(
                                System.getProperty("line.separator")
                            ).toString()
                        }
                    }
                }
            }
            // When the reply was an error, bedData is null and onNotifyEvent only logs a warning.
            this.onNotifyEvent(bedData, result)
            // The clinical log distinguishes where the notification was seen: with no listener the
            // event is stored only if the service has a current activity, and with a listener it
            // is sent as NOTIFICATION_WHEN_IN_SCM.
            val groupData = this.currentNotifGroupData()
            if (groupData != null) {
                if (this.listener4 == null) {
                    val clinicalLogHelper =
                        DGMClinicalLogHelper.getInstance(this.serviceHolder!!.holder as DGMService)
                    val summary = groupData.getSummary()
                    val currentActivity: ComponentActivity? = clinicalLogHelper.service.currentActivity
                    Logger2.info(
                        "DGMClinicalLogHelper", java.lang.String.format(
                            "sendInOutsideApp: listener: %s",
                            if (currentActivity == null) currentActivity else currentActivity.javaClass.simpleName
                        )
                    )
                    if (currentActivity != null) {
                        clinicalLogHelper.storeEvent(
                            DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_WHEN_INSIDE_APP,
                            summary
                        )
                    }
                } else {
                    DGMClinicalLogHelper.sendClinicalEvent(
                        this,
                        DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_WHEN_IN_SCM,
                        groupData.getSummary()
                    )
                }
            }
            // An acknowledgement is sent only when the settings require it, acknowledgements are
            // enabled and the reply carries a non-empty ack id, which is wrapped in CDATA.
            if (QuareriaSettings.getInstance(this.context).ackRequired) {
                val messageID = response.ackId
                if (messageID != null && !messageID.isEmpty() &&
                    AppUtils.ackEnabled
                ) {
                    MessageUtils.log("sendAck ", messageID, "SCMModule")
                    MessageUtils.send(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>SMARTCENTRALMOBILE</SourceModule><DestinationModule>FenneLiaMobileManager</DestinationModule><Command>ConfirmAck_RQ</Command><Body><ID><![CDATA[",
                        messageID,
                        "]]></ID></Body></MobileMessage>",
                        this.serviceHolder!!.holder as DGMService
                    )
                }
            }
            if (this.listener4 != null) {
                Handler(Looper.getMainLooper()).post(
                    ActionRunner(this, error, response, status)
                )
                return true
            }
            Logger2.info(
                "SCMModule",
                "onCommandReceived:UpdateStatusRQ: WARN: no listener attached"
            )
            return true
        } else if (response is HeartbeatMessage) {
            // Heartbeat and status replies only carry an optional error; they post the same runner
            // class with 1 and 0 as the last argument.
            var error: ServerError? = null
            if (!response.isOk()) {
                error = ServerError(response.description, response.errorCode)
            }
            if (this.listener4 != null) {
                Handler(Looper.getMainLooper())
                    .post(ListenerRunner(this, error, 1))
                return true
            }
            Logger2.info(
                "SCMModule",
                "onCommandReceived:StartMonitorRS: WARN: no listener attached"
            )
            return true
        } else if (response is StatusMessage) {
            var error: ServerError? = null
            if (!response.isOk()) {
                error = ServerError(response.description, response.errorCode)
            }
            if (this.listener4 != null) {
                Handler(Looper.getMainLooper())
                    .post(ListenerRunner(this, error, 0))
                return true
            }
            Logger2.info(
                "SCMModule",
                "onCommandReceived:StopMonitorRS: WARN: no listener attached"
            )
            return true
        } else if (response is DisconnectionRequest) {
            // On success the bed name must be non-empty or a NullPointerException leaves receive;
            // the bed is then looked up by that name and may still be null when it is not in the
            // list.
            val error = if (response.isOk()) {
                null
            } else {
                ServerError(response.description, response.errorCode)
            }
            var bedData: Bed? = null
            if (response.isOk()) {
                val bedId = response.bedName
                if (bedId == null || bedId.isEmpty()) {
                    throw NullPointerException("invalid/null bed id")
                }
                bedData = Bed.findBedById(response.bedName, bedList)
            }
            if (this.listener4 != null) {
                Handler(Looper.getMainLooper()).post(
                    ActionRunner(this, bedData, response, error, 1)
                )
                return true
            }
            Logger2.info(
                "SCMModule",
                "onCommandReceived:AcquisitionRQ: WARN: no listener attached"
            )
            return true
        } else if (response is ReportBatch) {
            // A failed report reaches the listener as a null event list with the error; the result
            // is posted with code 8.
            val deviceEvents: ArrayList<DeviceEvent>?
            var error: ServerError? = null
            if (response.isOk()) {
                deviceEvents = ArrayList()
                // Each server entry is copied into a DeviceEvent. A type that cannot be parsed
                // leaves the alarm code unset and the event is still kept.
                for (deviceEvent in response.items as ArrayList<DeviceEventEntry>) {
                    val deviceEventStat = DeviceEvent()
                    deviceEventStat.time = deviceEvent.time
                    deviceEventStat.description = deviceEvent.description
                    deviceEventStat.end = ToastUtils.parseBool(deviceEvent.endEvent)
                    val order = deviceEventStat.details
                    order.name = deviceEvent.deviceType
                    order.type = deviceEvent.deviceSubType
                    order.serial = deviceEvent.serial
                    order.subtype = deviceEvent.deviceName
                    order.extra = deviceEvent.waveformId

                    try {
                        deviceEventStat.alarmCode = Integer.parseInt(deviceEvent.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    deviceEvents.add(deviceEventStat)
                }
            } else {
                error = ServerError(response.description, response.errorCode)
                deviceEvents = null
            }
            if (this.listener4 != null) {
                Handler(Looper.getMainLooper()).post(
                    DispatchTask(this, error, 8, deviceEvents)
                )
            } else {
                Logger2.info(
                    "SCMModule",
                    "onCommandReceived:GetEventsRS: WARN: no listener attached"
                )
            }
        } else if (response is BedRecordBatch) {
            // A successful reply clears every notification first and then re-evaluates each listed
            // bed, so only beds still alerting get a notification again. Every listed bed id must
            // be in bedList, because findBedById is followed by !!.
            var error: ServerError? = null
            if (response.isOk()) {
                val group = this.notificationGroup
                if (group != null) {
                    group.clearAllNotifications()
                }
                val beds = bedList
                for (bedInfo in response.items as ArrayList<BedStatusEntry>) {
                    val patient = Bed.findBedById(bedInfo.bedId, beds)!!
                    val status = RunState.fromName(bedInfo.status)
                    patient.status = AlarmInfo(status)
                    var range: String? = bedInfo.alarmText
                    if (range == null) {
                        range = ""
                    }
                    patient.details = range

                    // An alarm count that is not a number is stored as 0.
                    patient.deviceAlarmCount = try {
                        Integer.parseInt(bedInfo.alarmCount)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        0
                    }
                    patient.disconnected = bedInfo.cdasDisconnectedAlarm
                    this.onNotifyEvent(patient, patient.getDetailsText())
                    this.updateStatusOf(patient)
                }
                // The badge is recomputed once after all beds, not once per bed.
                this.calculateBadge()
            } else {
                error = ServerError(response.description, response.errorCode)
                Logger2.warn(
                    "SCMModule",
                    "onCommandReceived:GetBedsStatusRS: error=$error"
                )
            }
            // The listener is told with runner code 2, with or without an error.
            if (this.listener4 != null) {
                Handler(Looper.getMainLooper()).post(ListenerRunner(this, error, 2))
            } else {
                Logger2.info(
                    "SCMModule",
                    "onCommandReceived:GetBedsStatusRS: WARN: no listener attached"
                )
            }
        } else if (response is PingRequest) {
            // A failed ping reaches the listener. On success each shown bed drops its devices and
            // rebuilds them from a new monitor start, which no longer sends the removed ones.
            if (response.isOk() && this.listener4 != null) {
                Handler(Looper.getMainLooper()).post {
                    for (fragment in this.listener4!!.getFragments2()) if (fragment is BaseSCMFragment && fragment.currentBed != null) {
                        fragment.currentBed.devices.clear()
                        fragment.clearList()
                    }
                }
            } else if (!response.isOk()) {
                if (this.listener4 != null) {
                    Handler(Looper.getMainLooper()).post(
                        DispatchRunnable(11, this, response)
                    )
                    return true
                }
                Logger2.info(
                    "SCMModule",
                    "onCommandReceived:ConfirmDisconnectionRS: WARN: no listener attached"
                )
                return true
            }
        } else if (response is ReconnectBatch) {
            // A successful ReconnectBatch is dispatched with code 12; a failure calls
            // onSCMImageListReceived with a null list and the server error.
            if (response.isOk()) {
                if (this.listener4 != null) {
                    Handler(Looper.getMainLooper()).post(
                        DispatchRunnable(12, this, response)
                    )
                    return true
                }
                Logger2.info(
                    "SCMModule",
                    "onCommandReceived:GetDeviceSnapshotsDetailsRS:  WARN: no listener attached"
                )
                return true
            }
            val activity = this.listener4
            if (activity != null) {
                Handler(Looper.getMainLooper()).post {
                    (activity as FenneLiaView).onSCMImageListReceived(null, ServerError(response.description, response.errorCode))
                }
                return true
            }
            Logger2.info(
                "SCMModule",
                "onCommandReceived:GetDeviceSnapshotsDetailsRS:  WARN: no listener attached"
            )
            return true
        } else if (response is SessionHolder) {
            // A successful SessionHolder reply is dispatched with code 13; a failure calls
            // onSCMSnapshotWaveform with no data and the server error.
            if (response.isOk()) {
                if (this.listener4 != null) {
                    Handler(Looper.getMainLooper()).post(
                        DispatchRunnable(13, this, response)
                    )
                    return true
                }
                Logger2.info(
                    "SCMModule", "onCommandReceived:GetSnapshotParamWaveformRS:  WARN: no listener attached"
                )
                return true
            }
            val activity = this.listener4
            if (activity != null) {
                Handler(Looper.getMainLooper()).post {
                    (activity as FenneLiaView).onSCMSnapshotWaveform(null, ServerError(response.description, response.errorCode))
                }
                return true
            }
            Logger2.info("SCMModule", "onCommandReceived:GetSnapshotParamWaveformRS:  WARN: no listener attached")
            return true
        } else if (response is DeviceEventByUniteSnapshotResponse) {
            // The DeviceEvent is built only when a listener is attached; only name, serial and
            // extra of its details are filled, and it is posted with the raw reply using code 7.
            if (response.isOk()) {
                if (this.listener4 != null) {
                    val deviceEvent = DeviceEvent()
                    deviceEvent.time = response.time
                    deviceEvent.description = response.description
                    deviceEvent.end = ToastUtils.parseBool(response.endEvent)

                    val order = deviceEvent.details
                    order.name = response.deviceType
                    order.serial = response.serial
                    order.extra = response.waveformId

                    try {
                        deviceEvent.alarmCode = Integer.parseInt(response.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    Handler(Looper.getMainLooper())
                        .post(DispatchTask(this, deviceEvent, 7, response))
                } else {
                    Logger2.info("SCMModule", "onCommandReceived:GetDeviceEventByUniteSnapshotRS:  WARN: no listener attached")
                }
            } else {
                val activity = this.listener4
                if (activity != null) {
                    Handler(Looper.getMainLooper()).post {
                        (activity as FenneLiaView).onSCMPatientDeviceEvent(
                            null, null, null, ServerError(
                                response.description, response.errorCode
                            )
                        )
                    }
                } else {
                    Logger2.info("SCMModule", "onCommandReceived:GetDeviceEventByUniteSnapshotRS:  WARN: no listener attached")
                }
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Like startMonitor, an open acquisition is stopped first; the request lists every bed, built
     * from a copy of bedList.
     */
    fun startMonitorAll() {
        if (this.acquiring) {
            Logger2.warn("SCMModule", "startMonitorAll: WARN: already acquiring!")
            this.stopMonitor()
        }

        this.acquiring = true
        (this.serviceHolder!!.holder as DGMService).sendMessage(XmlMessage(ArrayList<Any>(bedList)).toXml())
    }

    /**
     * MonitorStop_RQ is sent and the flag cleared even when nothing was being acquired; that case
     * is only logged.
     */
    fun stopMonitor() {
        Logger2.info("SCMModule", "stopMonitor")
        if (!this.acquiring) {
            Logger2.warn("SCMModule", "stopMonitor: WARN: was not acquiring!")
        }

        this.acquiring = false
        (this.serviceHolder!!.holder as DGMService).sendMessage("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage>" + "    <SourceModule>SMARTCENTRALMOBILE</SourceModule>" + "    <DestinationModule>FenneLiaMobileManager</DestinationModule>" + "    <Command>MonitorStop_RQ</Command>" + "    <Body /></MobileMessage>")
    }

    /**
     * Sends WaveformStop_RQ through the Waveform module's service with the id inserted as it is.
     * When that module is missing, only an error is logged and waveformAcquiring keeps its value.
     */
    fun stopWaveforms(id: String?) {
        val waveformModule = this.serviceHolder!!.getModule("Waveform") as WaveformModule?
        if (waveformModule != null) {
            Logger2.info("SCMModule", "stopWaveforms")
            if (!this.waveformAcquiring) {
                Logger2.warn("SCMModule", "stopWaveforms: WARN: was not acquiring!")
            }

            this.waveformAcquiring = false

            MessageUtils.send(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<MobileMessage>" + "<SourceModule>Waveform</SourceModule>" + "<DestinationModule>WaveformManager</DestinationModule>" + "<Command>WaveformStop_RQ</Command>" + "<Body>" + "<ID>", id, "</ID>" + "</Body>" + "</MobileMessage>", waveformModule.serviceHolder!!.holder as DGMService
            )
            return
        }
        Logger2.error("SCMModule", "stopWaveforms: waveform module not available!")
    }

    /**
     * Same request and clinical logging as setAlarmFilterForBed, with no rule options attached.
     */
    fun setAlarmFilter(option: Int, bedId: String?) {
        val alarmFilterModule = this.serviceHolder!!.getModule("AlarmFilter") as AlarmFilterModule?
        if (alarmFilterModule != null) {
            val service = alarmFilterModule.serviceHolder!!.holder as DGMService
            val message = PatientRuleOptionsMessage(1)
            message.patientId = bedId
            message.ruleId = option
            message.options = null
            service.sendMessage(message.toXml())
            if (option > 0) {
                DGMClinicalLogHelper.sendClinicalEvent(
                    alarmFilterModule,
                    DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_ALARM_FILTER_ON_REQUEST,
                    "bed id: $bedId"
                )
                return
            }
            DGMClinicalLogHelper.sendClinicalEvent(
                alarmFilterModule,
                DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_ALARM_FILTER_OFF_REQUEST,
                "bed id: $bedId"
            )
        }
    }

    companion object {
        /**
         * Status 0 means no beds in alarm; the badge methods use it both as the starting status
         * and to pick the plain label.
         */
        const val INITIAL_COUNT = 0
    }
}
