package com.dorsaza.app.digistatmobile.service

import alerts.AlertNotificationReceiver
import android.app.Service
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import androidx.activity.ComponentActivity
import callback.MdaConnectCallback
import com.zenvovo.imda.sdk.MdaSdk
import com.zenvovo.imda.sdk.client.IMdaClient
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.modules.alarmfilter.AlarmFilterModule
import com.dorsaza.app.digistatmobile.modules.bcma.BMModule
import com.dorsaza.app.digistatmobile.modules.keepalive.KeepAliveModule
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule
import com.dorsaza.app.digistatmobile.receiver.AuthStateReceiver
import communication.CommunicationListener
import app.communication.RequestHandler
import socket.pool.ConnectionDesc
import connection.ConnectionListener
import socket.pool.ConnectionManager
import core.DomainCallbacks
import app.dgm.util.DgmDispatcher
import app.dock.DockMonitor
import app.fennelia.ui.CallbackDispatcher
import app.service.helper.AuthorizationFailureListener
import app.service.helper.ServiceBinder
import app.service.helper.SessionInitTask
import app.installer.InstallCallback
import link.LinkListener
import app.callbacks2.LoadCallback
import logformat.LogFormatter
import app.archive.Logger2
import app.xml.DomainMessage
import device.Bed
import app.modules.ModuleManager
import evvetia.EvveTia
import app.notification4.BaseNotificationHelper
import app.model.display.ParamBinding
import app.media.ProgressListener
import resource.ResourceManager
import app.callback.ResponseCallback
import app.restrictions.AppRestrictionsHandler
import app.quareria.service.CheckServiceScheduler
import app.quareria.service.UploadCallback
import session.UserSessionListener
import app.settings2.ChangeListener
import app.cynelio.listeners2.OrderStatus
import app.ui.dispatch.TaskDispatcher
import threading.LockedThread
import time.Clock
import app.ui.util2.DateUtils2
import userevents.UserEventListener
import userevents.UserEventSource
import java.util.Locale
import java.util.TimeZone

open class DGMService : Service(), ConnectionListener, ChangeListener, Bed, UserSessionListener, DomainCallbacks, ResponseCallback, ProgressListener, LoadCallback, InstallCallback, UploadCallback, UserEventListener,
    UserEventSource, LinkListener, CommunicationListener, RequestHandler {

    var lastEventTime: Long = -1L

    var devideId: String = ""

    var connectionState: ConnectionDesc? = null
    var retryCounter = 0

    // helper utilities
    val connectionHelper = ServiceBinder(this)

    // listeners
    var connectivityListener: ComponentActivity? = null
    var domainListener: BaseActivity? = null
    var authorizationListener: AuthorizationFailureListener? = null
    var currentActivity: ComponentActivity? = null
    var authStateReceiver: AuthStateReceiver? = null
    var alarmNotifier: BaseNotificationHelper? = null

    //>>>>>>>>>>>>>>>>>>>>> STATUS
    var authTimerStart: Long = -1L
    var connectedToDas = false
    var terminate = false
    var authTimerGapMs = -1L

    val notifyReceiver: AlertNotificationReceiver
    var connectionManager: ConnectionManager? = null
    lateinit var moduleRegistry: ModuleManager
    var dockMonitor: DockMonitor? = null
    var restrictionsHandler: AppRestrictionsHandler? = null
    var resourceManager: ResourceManager? = null
    var callbackDispatcher: CallbackDispatcher? = null
    var taskDispatcher: TaskDispatcher? = null
    var serviceState = 0
    var connectivityHelper: DgmDispatcher? = null
    lateinit var mdaClientHolder: EvveTia

    /**
     * Handles one of the service's custom messages. The wake lock is released here,
     * except for reconnect and first launch, which hand it to their worker thread.
     */
    fun handleMessage(wl: PowerManager.WakeLock, msg: String) {
        // Reconnect and first launch hand the wake lock to a LockedThread instead of releasing it
        // here; every other branch releases it before returning.
        if (msg.equals("reconnect", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: RECONNECTMSG")
            // run reconnect on a thread of its own
            val th = LockedThread(wl, "ReconnectThread")
            th.start()
            val looper = th.getLooper()
            // The task runs on the new thread's looper, so the work stays off the caller's thread.
            // The last argument (0 here, 1 for first launch) is the only difference between the
            // two paths.
            Handler(looper).post(SessionInitTask(this, looper, 0))
        }
        else if (msg.equals("firstlaunch", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: FIRSTLAUNCH")
            // run first launch on a separate thread
            val th = LockedThread(wl, "FirstLaunchThread")
            th.start()
            val looper = th.getLooper()
            Handler(looper).post(SessionInitTask(this, looper, 1))
        }
        else if (msg.equals("check-service", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: check-service")
            checkNetworkSignals()

            // Without a connected pool, the keep-alive, order, filter, auth and no-data checks are
            // all skipped, but the next check-service is still scheduled below.
            if ((connectionManager != null) && connectionManager!!.isPoolConnected()) {
                Logger2.verbose("DGMService", "doKeepAliveRequest")
                val km = moduleRegistry.getModule("KeepAlive") as KeepAliveModule?
                if (km != null) {
                    // The listener is set before the keep-alive message is sent, so a reply finds
                    // this service.
                    km.serviceListener = this
                    sendMessageAsync(DomainMessage(2).toXml())

                    // check the orders of each BCMA module for status updates
                    for (bcmaModule in km.listeners as ArrayList<BMModule>) {
                        val tag = bcmaModule.TAG
                        try {
                            if (bcmaModule.lastUpdateTime <= Clock.nowSeconds()) {
                                Logger2.verbose(tag, String.format("checkForOrdersUpdate: running order update"))
                                // The next run is pushed 600 s ahead, then pulled back to the
                                // earliest pending order time below. Example: now=1000 gives 1600;
                                // an unchanged order with readyTime 1300 moves it to 1300.
                                bcmaModule.lastUpdateTime += 600
                                val patientIdUpdatedOrdersMap_: MutableMap<String, ArrayList<ParamBinding>> = HashMap<String, ArrayList<ParamBinding>>()
                                val itr = bcmaModule.patients.iterator()
                                // All orders are compared against this one instant, taken after
                                // the due check above.
                                val nowSeconds = Clock.nowSeconds()
                                var needGetUpdatedOrdersRQ_ = false
                                // Both loops stop as soon as an overdue order is found. Statuses
                                // already changed in this pass stay set on the order objects but
                                // are not reported, because a full orders request is sent instead.
                                while (itr.hasNext() && !needGetUpdatedOrdersRQ_) {
                                    val transferQueue = itr.next()
                                    val orders = transferQueue.allTransfers
                                    if (orders.isNotEmpty()) {
                                        val updatedOrdersArray = ArrayList<ParamBinding>()
                                        val o_itr = orders.iterator()
                                        while (o_itr.hasNext() && !needGetUpdatedOrdersRQ_) {
                                            val order = o_itr.next()
                                            var orderStatusToUpdate = false
                                            // switch on the ordinal of the current order status
                                            when (order.status.ordinal) {
                                                1 -> {
                                                    // If both startTime and readyTime have passed, READY
                                                    // wins in this pass. The comparisons are strict, so
                                                    // a time equal to now is not updated yet.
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
                                                    // A null dueTime never triggers the full request.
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
                                            // Only orders left unchanged in this pass can pull the
                                            // next run earlier. A time equal to now sets the next
                                            // run to now, so the following check picks it up.
                                            if (orderStatusToUpdate) {
                                                updatedOrdersArray.add(ParamBinding(order.orderId, order.status))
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
                                        // Categories are refreshed and the patient reported only
                                        // when at least one order changed and no full request is
                                        // pending.
                                        if (!needGetUpdatedOrdersRQ_ && updatedOrdersArray.size > 0) {
                                            transferQueue.refreshCategories()
                                            patientIdUpdatedOrdersMap_[transferQueue.patientID] = updatedOrdersArray
                                        }
                                    }
                                }
                                if (needGetUpdatedOrdersRQ_) {
                                    (bcmaModule.serviceHolder.service as DGMService).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>BCMA</SourceModule><DestinationModule>BCMAManager</DestinationModule><Command>GetOrders_RQ</Command><Body /></MobileMessage>")
                                } else {
                                    if (!patientIdUpdatedOrdersMap_.isEmpty()) {
                                        val activity = bcmaModule.activity
                                        // Alarms are recalculated and the next one played even
                                        // when no activity is attached.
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
                            LogFormatter.logFormatted("checkForOrdersUpdate: ERR %s", 1, tag, e.message)
                        }
                    }
                }
                checkDemoNotification()
                val afm = moduleRegistry.getModule("AlarmFilter") as AlarmFilterModule?
                if (afm != null) {
                    for (bed in afm.filtersByBed.values) {
                        // Listeners are notified only when the computed filter state differs from
                        // the stored one. Every listener is cast to SCMModule.
                        if (bed.filterState != AlarmFilterModule.computeFilterState(bed)) {
                            bed.filterState = AlarmFilterModule.computeFilterState(bed)
                            for (listener in afm.listeners) {
                                (listener as SCMModule).onAlarmFilterResult(bed, null)
                            }
                        }
                    }
                }
                // The MDA client is reconnected only while authentication is pending and no
                // connection attempt is already in progress. The client is created on first use.
                if (authPending) {
                    val holder = mdaClientHolder
                    if (!(holder.mdaClient as IMdaClient).isConnected() && !holder.connecting) {
                        if ((holder.mdaClient as IMdaClient?) == null) {
                            holder.mdaClient = MdaSdk.createClient(holder.context as Context)
                        }
                        (holder.mdaClient as IMdaClient).connect(MdaConnectCallback(23, holder))
                    }
                }

                // check whether no data has been received from the server for 30 seconds
                val manager = connectionManager!!
                Logger2.verbose("c", String.format(Locale.getDefault(), "isNoDataReceivedOverThreshold: threshold=%d", 30000))
                var noDataOverThreshold = false
                val clientThread = manager.clientThread
                // The no-data test runs only when the queue has pending items, the channel is
                // connected and something has been received before (lastReceivedTime > 0).
                // Otherwise the flag stays false.
                if (clientThread != null && !clientThread.queue.isEmpty()) {
                    val client = clientThread.client
                    if (client != null && client.channel.isConnected() &&
                        (if (clientThread.hasClient()) clientThread.client!!.channel.lastReceivedTime() else 0L) > 0L) {
                        // lastReceivedTime is in seconds, so the difference is scaled to ms
                        // against the 30000 ms threshold. Example: last=100, now=131 gives diff
                        // 31000, which triggers a reconnect. Exactly 30 s also triggers.
                        val diff = (DateUtils2.currentSeconds() - (if (clientThread.hasClient()) clientThread.client!!.channel.lastReceivedTime() else 0L)) * 1000L
                        noDataOverThreshold = diff >= 30000
                        Logger2.verbose("c", String.format(Locale.getDefault(),
                            "isNoDataReceivedOverThreshold: ret=%s, diff=%d, lastTime=%d", noDataOverThreshold, diff,
                            if (clientThread.hasClient()) clientThread.client!!.channel.lastReceivedTime() else 0L))
                    } else {
                        val currentClient = clientThread.client
                        Logger2.debug("c", "isNoDataReceivedOverThreshold: client connected ? " + (currentClient != null && currentClient.channel.isConnected()))
                    }
                } else {
                    // This warning is also logged when the client thread exists but its queue is
                    // empty.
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
            if (wl.isHeld) {
                wl.release()
            }
        }
        else if (msg.equals("update-widgets", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: update-widgets")
            moduleRegistry.updateAllWidgets()
            if (wl.isHeld) {
                wl.release()
            }
        }
        else if (msg.equals("com.ralvenex.unitecommonservicesapp.user_logIn", ignoreCase = true)) {
            // this broadcast is sent when Unite app logs in an Unite user
            Logger2.debug("DGMService", "handleMessage: unite login")
            val helper = connectivityHelper
            if (helper != null) {
                // Login and logout both just resend the current user.
                helper.pushCurrentUser() // resend current user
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
                helper.pushCurrentUser() // resend current user
            }
            if (wl.isHeld) {
                wl.release()
            }
        }
        else if (msg.equals("com.dorsaza.app.digistatmobile.dgm_connect_status_swipe", ignoreCase = true)) {
            Logger2.debug("DGMService", "handleMessage: main notify swipe")

            // update main notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (isAvailable() && isSessionActive()) {
                    // alarmNotifier must be set by now, or the !! throws.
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
            // Unlike the other branches, this one releases without checking isHeld.
            wl.release()
        }
    }

    /**
     * True only when none of the three modes is enabled.
     */
    fun isIdle(): Boolean {
        return !hasUniteEnabled() && !hasZenvovoEnabled() && !hasModeThree()
    }

    companion object {
        @JvmField
        var serviceRunning = false

        @JvmField
        var serviceStarted = false

        @JvmField
        var authPending = false
    }
}
