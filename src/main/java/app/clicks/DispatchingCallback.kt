package app.clicks

import android.content.Context
import app.archive.Logger2
import app.cynelio.domain.DomainItemsFragment
import app.dialog.ConfirmCallback
import app.dialog.ResultCallback
import app.list2.ItemCallbacks
import app.listener.EventListener
import app.modules2.DispatchTask
import app.scan.ScanResultListener
import app.ui.rows.MediaRowView
import app.vitals.datasets.BaseDatasetFragment
import app.vitalsigns.dataset.VitalSignsDatasetsFragment
import app.vitalsigns.dataset.VitalSignsGridFragment
import app.vitalsigns.dataset.VitalsHistoryFragment
import app.voice.VoiceMessagesFragment
import audio.PlaybackListener
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.communication.CommunicationModule
import com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.commonlib.exception.UMSError
import ui.menu.MenuEntry
import java.util.PriorityQueue

// One callback class for many callers; the kind picks the behaviour and the type of target.
class DispatchingCallback(
    @JvmField
    val kind: Int,
    @JvmField
    val target: Any?
) : ConfirmCallback, ResultCallback, PlaybackListener, ItemCallbacks, ScanResultListener, EventListener {

    /**
     * Kinds 0 and 9 close their activity, 7 switches the device's availability, 15 drops the
     * stopped recording and goes back one level, 19 redraws the voice messages on each minute
     * tick, 20 goes back from the identity screen and 28 leaves the dataset that was edited
     * elsewhere. Kinds that only carry their target ignore it.
     */
    override fun onConfirm() {
        when (kind) {
            0 -> (target as WebCamActionRunnable).activity.finish()
            7 -> (target as BaseMainActivity).serviceHelper.service.switchAvailability()
            9 -> (target as SilenceActivityNFC).finish()
            15 -> {
                val activity = target as VNActivity
                activity.recordFragment?.let {
                    it.recordingSession = null
                    it.soundPlayer?.soundPool?.release()
                    it.soundPlayer = null
                }
                activity.recordFragment = null
                activity.supportFragmentManager.popBackStack()
            }
            19 -> (target as VoiceMessagesFragment).messagesAdapter?.notifyDataSetChanged()
            20 -> (target as IDActivity).onBackPressedDispatcher.onBackPressed()
            28 -> (target as BaseDatasetFragment).closeOK()
        }
    }

    /**
     * Kinds 0, 9 and 20 react as on confirm; the others only log.
     */
    override fun onError(error: UMSError?) {
        when (kind) {
            0, 9, 20 -> onConfirm()
            else -> Logger2.warn("DispatchingCallback", String.format("onError: kind=%d, %s", kind, error))
        }
    }

    /** No kind takes a result. */
    override fun onSuccess(value: Any?) {
    }

    /**
     * The player stopped the entry [name]: kind 1 (media grid) and kind 11 (media row) show it
     * as no longer playing.
     */
    override fun onStopped(name: String?) {
        when (kind) {
            1 -> {
                val fragment = target as VitalSignsGridFragment
                val activity = fragment.activity ?: return
                for (entry in fragment.displayItems as ArrayList<MenuEntry>) {
                    if (entry.enabled && entry.mediaId.equals(name, ignoreCase = true)) {
                        entry.enabled = false
                        entry.loadIconResource(activity, 2131231666)
                    }
                }
                activity.runOnUiThread { fragment.adapter.notifyDataSetChanged() }
            }
            11 -> {
                val row = target as MediaRowView
                val context: Context = row.controller.getHostContext() ?: return
                for (entry in row.items) {
                    if (entry.selected && entry.mediaId.equals(name, ignoreCase = true)) {
                        entry.selected = false
                        entry.loadIconResource(context, R.drawable.media_audio_draw)
                    }
                }
                MediaRowView.postRefresh(row)
            }
        }
    }

    override fun onItemSelected(item: MenuEntry) {
        Logger2.info("DispatchingCallback", "MEDIA: clicked " + item.mediaId)
    }

    override fun onItemRemoved(item: MenuEntry) {
        Logger2.info("DispatchingCallback", "MEDIA: longpressed " + item.mediaId)
    }

    override fun onRefresh() {
        Logger2.info("DispatchingCallback", "MEDIA: nopress")
    }

    /**
     * A hardware barcode: kind 6 searches the orders for it, and kind 27 hands it to the visible
     * patient lists as search text.
     */
    override fun onScanResult(result: String?) {
        when (kind) {
            6 -> (target as DomainItemsFragment).searchForBarcode(result ?: "")
            27 -> (target as MyPatientsActivity).runOnUiThread(DispatchTask(3, this, result))
        }
    }

    override fun onScanResultWithFormat(result: String?, format: String?) {
        onScanResult(result)
    }

    /**
     * Kind 26: the communication notification was swiped away, so its pending entries go.
     */
    override fun onDismissed() {
        val module = target as CommunicationModule
        (module.soundPlayer.helper as PriorityQueue<*>).clear()
    }

    /**
     * Kind 4: opens the history of the dataset [sdId] of the patient that the list shows.
     */
    fun openDatasetHistory(sdId: String?) {
        val fragment = target as VitalSignsDatasetsFragment
        val activity = fragment.activity ?: return
        for (item in fragment.activeDatasets) {
            val dataset = item as app.content.model.ScheduledItem
            if (dataset.sdId.equals(sdId, ignoreCase = true)) {
                val history = VitalsHistoryFragment()
                history.selectedPatient = fragment.selectedPatient
                history.dataset = dataset
                activity.datasetDetailFragment = history
                val manager = activity.supportFragmentManager
                try {
                    manager.beginTransaction().replace(R.id.content_frame, history, "DatasetHistory").addToBackStack(null).commit()
                } catch (e: IllegalStateException) {
                    manager.beginTransaction().replace(R.id.content_frame, history, "DatasetHistory").addToBackStack(null)
                        .commitAllowingStateLoss()
                }
                return
            }
        }
    }

    fun dispatch(value: String?) {
        Logger2.verbose("DispatchingCallback", String.format("dispatch: kind=%d, value=%s", kind, value))
    }
}
