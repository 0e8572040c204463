/*
 * Routes results from dialogs, downloads, sockets, timers and clicks to the object that asked for
 * them. A single class does this: its integer type picks the behaviour and its owner holds the
 * target. Each handler casts owner to the class its type expects, so the type and owner given to
 * the constructor must match the branches that will run. The socket methods first update the flags
 * of a WebSocketClient owner. They then pass the event to the pool entry of a ClientConnection,
 * reached through that client's connectionEvents holder. The no-argument form instead keeps a list
 * of header names and values, which buildArgs turns into OkHttp headers and removeEntry trims.
 */
package app.dataset.details

import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.view.WindowInsets
import androidx.fragment.app.Fragment
import androidx.savedstate.SavedStateHelpers
import app.alarm.rule.JoinOperator
import app.alarm.rule.OperatorCondition
import app.archive.Logger2
import app.cynelio.domain.DomainItemsFragment
import app.cynelio.listeners.ResultCallback as ResultCallback2
import app.cdss.ui.RuleConfigurationsFragment
import app.cdss.ui.RuleConfigurationsFragment2
import app.clicks.MultiTypeHandler
import app.clicks.DispatchRunnable as TargetHandler
import app.collect.ui.CLDevicesFragment
import messaging.MessageUtils
import app.device.DeviceUtils
import app.dialog.ConfirmCallback
import app.dialog.ResultCallback
import app.entries.EntryBuffer
import app.error.ErrorInfo
import app.form.MediaListPage
import app.formula.view.OperatorItemView
import app.list.PictureHolder
import app.log.ResultListener
import app.model4.PlaybackSession
import app.modules2.StatusResult
import app.fennelia.ui.AlarmBannerFragment
import app.transfer.TransferQueue
import ui.menu.MenuEntry
import app.ui.rows.MediaEditRow
import app.ui.rows.MediaRowView
import app.ui.rows.RefreshTask
import app.util.ToastUtils
import app.ui.util.DispatchRunnable
import app.ui.util2.FileUtils
import app.ui.util2.UpdateListener
import app.unit.timer.UnitListener
import app.unit.timer.UnitTimerController
import app.vitalsigns.dataset.DatasetBaseFragment
import app.vitalsigns.dataset.DispatchTask
import app.vitalsigns.dataset.VitalSignsGridFragment
import app.vitalsigns.dataset.VitalSignsMediaFragment
import app.vitalsigns.dataset.VitalsHistoryFragment
import app.voice.VoiceMessagesFragment
import app.voice.model.VoiceMessageItem
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.LoginActivityBase
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.app.digistatmobile.modules.indications.INModule
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTDatasetMediaGridGroupUI
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.network.http.WebSocketClient
import okhttp3.Response
import okhttp3.Headers
import okhttp3.WebSocket
import resource.ResourceDownloadListener
import resource.ResourceInfo
import settings.QuareriaSettings
import socket.pool.ClientConnection

class CallbackHolder : ResultCallback, ConfirmCallback, ResourceDownloadListener,
    ResultCallback2, ResultListener, UpdateListener, IGenericClickListener {
    // selects which of the callback behaviours this instance carries out
    val type: Int
    /**
     * Target of the callback; the class it must have depends on type, and a mismatched owner makes
     * the cast in a handler throw ClassCastException when that callback fires.
     */
    @JvmField var owner: Any? = null

    /**
     * Leaves owner null; it must be assigned through the public field before any handler that
     * casts it runs.
     */
    constructor(type: Int) {
        this.type = type
    }

    constructor(type: Int, owner: Any?) {
        this.type = type
        this.owner = owner
    }

    /**
     * Header-list form used by buildArgs and removeEntry; the list starts empty with room for 20
     * strings, that is 10 name-value pairs.
     */
    constructor() {
        type = 28
        owner = ArrayList<String>(20)
    }

    /**
     * Type 12 has no branch of its own in onDownloadResult, so it reaches the final branch there,
     * which casts owner to MediaEditRow (a MediaRow for the picture of type 13).
     */
    constructor(parent: MediaRowView, entry: MenuEntry) {
        this.type = 12
        owner = parent
    }

    /**
     * Failure or cancel path shared by several dialogs and requests; types without a branch here,
     * such as 0 or 13, do nothing on error.
     */
    override fun onError(error: UMSError?) {
        when (type) {
            // Dismisses the loading dialog only when it exists and is showing, then goes back
            // through the back-press dispatcher as if the user pressed back.
            25 -> {
                val parent = owner as CLDevicesFragment
                val dialog = parent.loadingDialog
                if (dialog != null && dialog.isShowing) {
                    parent.loadingDialog!!.dismiss()
                }
                val activity = parent.host
                activity.onBackPressedDispatcher.onBackPressed()
            }

            // A failed picture load hides the image view; this is the counterpart of type 14 in
            // onSuccess, which shows it.
            14 -> {
                val param = owner as MultiTypeHandler
                val parent = param.target as PictureHolder
                parent.picture.visibility = View.GONE
            }

            16 -> {
                val parent = owner as VNActivity
                parent.finish()
            }

            1 -> {
                val handler = owner as TargetHandler
                val parent = handler.target as WebCamActivity
                parent.finish()
            }

            // Type 6 runs the same stored lambda here and in onConfirm, so cancel and confirm lead
            // to one action.
            6 -> {
                (owner as Function0<*>).invoke()
            }

            // After a lost connection the service reconnects at once and a loading dialog with the
            // connection-lost label is shown with a 10000 timeout argument; nothing happens when
            // the fragment has no activity.
            3 -> {
                Logger2.verbose(
                    "h",
                    "onVSDisconnect::onFailure"
                )
                val parent = owner as DatasetBaseFragment
                val activity = parent.activity
                if (activity != null) {
                    activity.serviceHelper.service.reconnectImmediately()
                    // activity is read again after reconnecting. If it is null, only a warning
                    // is logged and no loading dialog appears.
                    val current = parent.activity
                    if (current != null) current.connectionHelper.showLoadingDialog(
                        10000,
                        parent.context!!.getString(
                            R.string.label_connection_lost
                        )
                    ) else Logger2.warn("h", "showLoadingDialog: WARN: no activity reference")
                }
            }

            // Cancelling the operator choice only logs; the formula item is left as it was.
            23 -> {
                val parent = owner as OperatorItemView
                SavedStateHelpers.logDebug("onCCOperatorSelected: canceled", 0, parent.TAG, arrayOf())
            }

            21 -> {
                val parent = owner as IDActivity
                parent.onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Positive result handler; each type reads data differently, and branches that test data with
     * is ignore data of any other class.
     */
    override fun onSuccess(data: Any?) {
        when (type) {
            // Removes every media child whose session id matches the given session. The loop runs
            // from the last child down so that a removal does not shift indices still to be
            // visited; e.g. with 3 children and matches at 0 and 2, index 2 goes first and index 0
            // stays valid.
            0 -> if (data is PlaybackSession) {
                val group = owner as VTDatasetMediaGridGroupUI
                val ncount = group.childCount
                for (i in ncount - 1 downTo 0) {
                    val child = group.getChildAt(i)
                    if (child is MediaItemView2) {
                        val media = child.getMedia()
                        if (media != null && media.sessionId == data.sessionId) {
                            group.removeView(child)
                        }
                    }
                }
            }

            14 -> {
                val handler = owner as MultiTypeHandler
                val parent = handler.target as PictureHolder
                // A null data clears the image but still makes the view visible.
                parent.picture.setImageBitmap(data as Bitmap?)
                parent.picture.visibility = View.VISIBLE
            }

            else -> if (data is JoinOperator) {
                val parent = owner as OperatorItemView
                SavedStateHelpers.logDebug("onCCOperatorSelected: %s", 1, parent.TAG, arrayOf(data))
                if (data.ordinal == 1 || data.ordinal == 2) {
                    parent.mFormulaItem = OperatorCondition(data)
                }
                parent.refreshView()
            }
        }
    }

    /**
     * Confirm handler of dialogs. Any type without a branch falls to the default, which treats
     * owner as OLActivity and finishes it, so a new type reaching here needs its own branch or
     * that owner.
     */
    override fun onConfirm() {
        when (type) {
            25 -> {
                val parent = owner as CLDevicesFragment
                val dialog = parent.loadingDialog
                if (dialog != null && dialog.isShowing) {
                    parent.loadingDialog!!.dismiss()
                }
                val activity = parent.host
                activity.onBackPressedDispatcher.onBackPressed()
            }
            16 -> {
                val parent = owner as VNActivity
                parent.finish()
            }
            1 -> {
                val handler = owner as TargetHandler
                val parent = handler.target as WebCamActivity
                parent.finish()
            }
            9 -> {
                val parent = owner as LoginActivityBase
                parent.finish()
            }
            21 -> {
                val parent = owner as IDActivity
                parent.onBackPressedDispatcher.onBackPressed()
            }
            // Discards edits by restoring the saved configuration, then refreshes the hosting
            // activity if one is attached; previousConfiguration must be set or the !! throws.
            17 -> {
                val parent = owner as RuleConfigurationsFragment
                parent.ruleConfiguration = parent.previousConfiguration!!
                parent.ccActivity?.refresh()
            }
            18 -> {
                val parent = owner as RuleConfigurationsFragment2
                parent.activity?.onBackPressed()
            }
            // Deletes the current voice message. Playback is stopped and released first. A
            // DeleteMessage_RQ XML request is then sent through the service, with the message id
            // between the fixed prefix and suffix. Finally the item is marked unavailable locally
            // and the list is redrawn.
            20 -> {
                val param = owner as MultiTypeHandler
                val parent = param.target as VoiceMessagesFragment
                val player = parent.player
                if (player != null) {
                    player.clear()
                    parent.player = null
                }
                val item: VoiceMessageItem = parent.findVisibleMessage(parent.currentMessageId)
                val voiceModule = parent.activity.voiceModule
                val message = item.message
                Logger2.verbose("VNModule", "deleteMessage: message=$message")
                val service = voiceModule.serviceHolder!!.holder as DGMService
                MessageUtils.send(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VOICE</SourceModule><DestinationModule>VoiceManager</DestinationModule><Command>DeleteMessage_RQ</Command><Body><ID>",
                    message.id, "</ID></Body></MobileMessage>", service
                )
                item.available = false
                parent.messagesAdapter.notifyDataSetChanged()
                // Resets the selection once the delete request has been sent.
                parent.currentMessageId = ""
            }
            13 -> {
                val parent = owner as CCActivity
                // Runs only while the rule configuration screen is open; it is cleared first, so a
                // second confirm does nothing.
                if (parent.configurationsFragment != null) {
                    parent.configurationsFragment = null
                    val settings = QuareriaSettings.getInstance(parent.getApplicationContext())
                    if (!settings.duhTheme && DeviceUtils.isSh1()) ToastUtils.hideSystemUi(parent) else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val controller = parent.getWindow().getInsetsController()
                        controller?.show(WindowInsets.Type.navigationBars())
                    }
                    // The up indicator is removed before updateUpButton and dispatchBackPress run.
                    if (parent.getSupportActionBar() != null) {
                        val bar = parent.getSupportActionBar()!!
                        bar.setHomeAsUpIndicator(null)
                        parent.getSupportActionBar()!!.setDisplayHomeAsUpEnabled(false)
                    }
                    parent.updateUpButton()
                    parent.dispatchBackPress()
                }
            }
            6 -> {
                (owner as Function0<*>).invoke()
            }
            // Confirming the disconnect prompt closes the hosting activity, unlike onError, which
            // reconnects.
            3 -> {
                Logger2.verbose(
                    "h",
                    "onVSDisconnect::onSuccess"
                )
                val parent = owner as DatasetBaseFragment
                val activity = parent.activity
                activity?.finish()
            }
            else ->{
                val parent = owner as OLActivity
                parent.finish()
            }
        }
    }

    /**
     * A failed patient check is ignored; only onSuccess with a patient id acts.
     */
    override fun onError(patientID: String) {
    }

    /**
     * Moves the buffer and error onto the UI thread of the owning activity; the DispatchTask built
     * with code 4 receives this holder, so the result is handled only after the thread switch.
     */
    override fun deliver(buffer: EntryBuffer?, error: ErrorInfo?) {
        val task = DispatchTask(this, error, 4, buffer)
        val activity = owner as BaseMainActivity
        activity.runOnUiThread(task)
    }

    /**
     * Headers.headersOf expects alternating names and values, so the list must have an even size;
     * e.g. [Accept, json, X-Id, 7] yields two headers.
     */
    fun buildArgs(): Headers {
        val tuples = owner as ArrayList<String>
        return Headers.headersOf(*tuples.toTypedArray())
    }

    /**
     * Passes an incoming text message to the pool entry of the owning connection, or logs a
     * warning when none is attached.
     */
    fun onMessage(message: String) {
        Logger2.verbose(
            "a",
            "messageReceived: " + message
        )
        val parent = owner as ClientConnection
        val entry = parent.poolEntry
        if (entry != null) entry.onMessage(message) else Logger2.warn(
            "a",
            "messageReceived: WARN: no listener attached to the event"
        )
    }

    /**
     * Socket opened: connecting is set and the released and cancelled flags are cleared before
     * listeners are notified, so they see the new state. connectionEvents is expected to be
     * another CallbackHolder whose owner is a ClientConnection.
     */
    fun onSocketOpen(webSocket: WebSocket?, response: Response?) {
        Logger2.verbose("h", "onOpen: ")
        val parent = owner as WebSocketClient?
        if (parent != null) {
            parent.connecting.set(true)
            parent.released.set(false)
            parent.cancelled.set(false)
            val events = parent.connectionEvents
            if (events != null) {
                val entry = ((events as CallbackHolder).owner as ClientConnection).poolEntry
                if (entry != null) entry.onConnected() else Logger2.warn(
                    "g",
                    "onConnected: WARN: no listener attached to the event"
                )
            }
        }
    }

    /**
     * On failure the socket reference is dropped and cancelled is set. Listeners then get an
     * ErrorInfo with the exception message and the fixed status 500, since a failure carries no
     * close code.
     */
    fun onSocketFailure(webSocket: WebSocket, error: Exception) {
        Logger2.verbose(
            "h",
            "onFailure: " + error.message
        )
        val parent = owner as WebSocketClient?
        if (parent != null) {
            val reason = error.message
            parent.webSocket = null
            parent.connecting.set(false)
            parent.released.set(false)
            parent.cancelled.set(true)
            val events = parent.connectionEvents
            if (events != null) {
                val info = ErrorInfo(reason, 500)
                val entry = ((events as CallbackHolder).owner as ClientConnection).poolEntry
                if (entry != null) entry.onDisconnected(
                    info
                ) else Logger2.warn(
                    "g",
                    "onDisconnected: WARN: no listener attached to the event"
                )
            }
        }
    }

    fun onSocketClosed(webSocket: WebSocket?, code: Int, reason: String) {
        Logger2.verbose(
            "h",
            String.format("onClosed: %d %s", code, reason)
        )
        // webSocket!! throws if no socket is passed. 1000 is the normal-closure code of the WebSocket
        // protocol.
        webSocket!!.close(1000, null)
        // Same state reset as onSocketFailure, but the ErrorInfo carries the close code and reason
        // received here, e.g. 1001 and its reason text.
        val parent = owner as WebSocketClient?
        if (parent != null) {
            parent.webSocket = null
            parent.connecting.set(false)
            parent.released.set(false)
            parent.cancelled.set(true)
            val events = parent.connectionEvents
            if (events != null) {
                val info = ErrorInfo(reason, code)
                val entry = ((events as CallbackHolder).owner as ClientConnection).poolEntry
                if (entry != null) entry.onDisconnected(
                    info
                ) else Logger2.warn(
                    "g",
                    "onDisconnected: WARN: no listener attached to the event"
                )
            }
        }
    }

    fun onConnected() {
        val parent = owner as ClientConnection
        val entry = parent.poolEntry
        if (entry != null) entry.onConnected() else Logger2.warn(
            "a",
            "onConnected: WARN: no listener attached to the event"
        )
    }

    fun onConnecting() {
        val parent = owner as ClientConnection
        val entry = parent.poolEntry
        if (entry != null) entry.onConnecting() else Logger2.warn(
            "a",
            "onConnecting: WARN: no listener attached to the event"
        )
    }

    /**
     * A null result is forwarded as a null ErrorInfo; otherwise description and code are copied,
     * e.g. code 503 with its description.
     */
    fun onDisconnected(result: StatusResult?) {
        val info: ErrorInfo? = result?.let { ErrorInfo(it.description, it.code) }
        val parent = owner as ClientConnection
        val entry = parent.poolEntry
        if (entry != null) entry.onDisconnected(
            info
        ) else Logger2.warn(
            "a",
            "onDisconnected: WARN: no listener attached to the event"
        )
    }

    override fun onClick(data: Any?) {
        // Type 16 is the alarm icon of the voice notes screen, which goes back to the patient list.
        if (type == 16) {
            (owner as VNActivity).openPatientList()
            return
        }
        // Any other type is the alarm banner. It opens the indications screen only when the module
        // is registered, enabled and has an intent target, and the current bed has a patient with
        // an indication.
        val parent = owner as AlarmBannerFragment
        val activity = parent.activity
        if (activity != null && activity.serviceHelper.service.moduleRegistry?.getModule("INDICATIONSMOBILE") != null) {
            val indicationsModule = activity.serviceHelper.service.moduleRegistry?.getModule("INDICATIONSMOBILE") as INModule?
            if (indicationsModule != null && indicationsModule.isEnabled() && indicationsModule.intentTarget != null
                && parent.currentBed.hasPatient()
                && indicationsModule.hasIndicationForPatient(parent.currentBed.patientId)
            ) {
                val intent =
                    indicationsModule.createLaunchIntent(parent.currentBed.bedId, parent.currentBed.patientId)
                if (intent != null) {
                    // started is set just before launching and only when an intent was built, so a
                    // null intent leaves the flag unchanged.
                    parent.started = true
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Looks for the first item whose patient matches the checked id. On a match it marks the
     * session's patient check done, opens that item's detail and stops. If no item matches,
     * nothing happens.
     */
    override fun onSuccess(patientID: String) {
        val parent = owner as DomainItemsFragment
        for (item in parent.allItems) {
            val entry = item as TransferQueue
            if (entry.hasPatient() && entry.patientId == patientID) {
                val activity = parent.bmActivity
                if (activity != null) {
                    val session = activity.session
                    if (session != null) {
                        session.patientCheckDone = true
                        System.currentTimeMillis()
                    }
                }
                val bmActivity = parent.bmActivity
                if (bmActivity != null) bmActivity.startDetailFragment(entry)
                break
            }
        }
    }

    /**
     * Timer tick: while the controller is inactive the tick is dropped with a log, so listeners
     * are notified only when it is active, each receiving the same unitStatus.
     */
    override fun onUpdate() {
        val parent = owner as UnitTimerController
        if (!parent.active) {
            Logger2.verbose(
                "b",
                "startTimer: not visible #2"
            )
            return
        }
        for (listener in parent.listeners) listener.onUnitUpdated(parent.unitStatus)
    }

    /**
     * Handles a finished download by type. Types 2 and 11 ignore an error silently, while 5 and
     * the default log it; on success, UI work is posted to the activity's UI thread.
     */
    override fun onDownloadResult(res: ResourceInfo?, error: ErrorInfo?) {
        if (type == 2) {
            if (error == null) {
                val parent = owner as VitalSignsGridFragment
                Logger2.verbose("c", "updateMediaItemsAvailability")
                // Marks each unselected entry whose file now exists on disk as selected and gives
                // it an icon; entries already selected are not checked again.
                for (entry in parent.displayItems as ArrayList<MenuEntry>) {
                    if (!entry.selected) {
                        parent.context
                        if (FileUtils.fileExists(entry.getPath())) {
                            entry.selected = true
                            entry.loadIconResource(parent.activity, 2131231666)
                        }
                    }
                }
                // The refresh is posted only while the fragment has an activity and is not
                // detached, so a late download does not touch a screen that has been closed.
                if (parent.activity != null && !parent.isDetached)
                    parent.activity!!.runOnUiThread(DispatchRunnable(3, this))
            }
        } else if (type == 5) {
            if (error != null) {
                Logger2.warn(
                    "x",
                    java.lang.String.format(
                        "downloadThumbnailFile::onResourceDownloaded WARN: error=%s",
                        error
                    )
                )
            } else {
                Logger2.debug("x", "downloadThumbnailFile::onResourceDownloaded: $res")
                val parent: Fragment = owner as VitalSignsMediaFragment
                if (parent.activity != null && !parent.isDetached)
                    parent.activity!!.runOnUiThread(DispatchRunnable(8, this))
            }
        } else if (type == 11) {
            if (error == null) {
                val parent = owner as MediaListPage
                val index = parent.firstMissing
                if (parent.host.hostActivity != null) parent.host.hostActivity!!.runOnUiThread(DispatchRunnable(16, parent))
            }
        } else {
            if (error == null) {
                val parent = owner as MediaEditRow
                Logger2.verbose("e", "onDownloadedAudioResource")
                // Default branch, reached by type 12 among others; the refresh runs only when the
                // controller has a host activity.
                if (parent.controller.hostActivity != null) parent.controller.hostActivity!!.runOnUiThread(RefreshTask(parent, 0))
            } else Logger2.warn(
                "a",
                java.lang.String.format("_downloadFile: ERR %s", error)
            )
        }
    }

    /**
     * mediaType 8 opens an audio gallery, 7 opens photos, and any other value shows a
     * not-implemented toast with the server address. For photos, an imageLength of 1 shows the
     * single image directly and any other count opens the gallery; imageLength must not be null
     * for type 7.
     */
    fun openGallery(
        nodeName: String?,
        mediaServAddr: String?,
        mediaType: Int,
        resourceId: String?,
        imageLength: Int?
    ) {
        val parent = owner as VitalsHistoryFragment
        if (mediaType == 8) {
            MessageUtils.log("Start audio gallery: ", mediaServAddr, "n")
            parent.activity
                .showImageGallery(
                    VitalSignsGridFragment(),
                    parent.selectedPatient, nodeName, mediaServAddr, resourceId
                )
        } else if (mediaType == 7) {
            Logger2.debug("n", "Start photo gallery: $mediaServAddr")
            if (imageLength!! == 1) {
                parent.activity.showViewImage(parent.selectedPatient, mediaServAddr, resourceId, null)
            } else parent.activity
                .showImageGallery(
                    VitalSignsMediaFragment(),
                    parent.selectedPatient, nodeName, mediaServAddr, resourceId
                )
        } else {
            val msg = parent.getString(R.string.not_implemented) + " " + mediaServAddr
            ToastUtils.showToast(parent.activity, msg)
        }
    }

    // names and values are kept in alternating slots of the list
    fun removeEntry(key: String) {
        // Removes every pair whose name matches key, ignoring case; e.g. [Accept, a, X-Id, 7] with
        // key accept becomes [X-Id, 7]. After a removal, i steps back by 2 and then forward by 2,
        // so it stays on the same index, which now holds the next name.
        val parent = owner as ArrayList<String?>
        var i = 0
        while (i < parent.size) {
            if (key.equals(parent[i], ignoreCase = true)) {
                parent.removeAt(i)
                parent.removeAt(i) // value
                i -= 2
            }
            i += 2
        }
    }
}
