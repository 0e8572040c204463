/*
 * Lists the audio medias of one dataset item and plays them through one UMSMediaPlayer.
 * onCreateView builds the patient header and binds a MediaAdapter over actualDatasetItems. When
 * that list is empty and a dataset id is set, it asks vtActivity for the medias.
 * onVTGetActualDatasetMediasResponse then refills the same list with PlaybackSession entries and
 * updates the title. The player's status callbacks match the player tag against each entry's
 * remote id to set isPlaying or inError, then redraw the list.
 */
package app.vitals.datasets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.collections.ViewUtils
import app.form.ui.MediaAdapter
import app.listeners2.CallbackDispatcher
import types.MediaType
import app.model4.PlaybackSession
import app.model4.RemoteInfo
import app.util.ToastUtils
import core.DomainItemContainer
import app.validation.ValidationResult
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.commonlib.media.IUMSMediaPlayStatus
import com.dorsaza.commonlib.media.UMSMediaPlayer

class VTAudioFragment(
    patientId: String?,
    actualDatasetId: String?,
    itemId: String?,
    dataSetType: String?,
) : ActualDatasetBaseFragment(patientId, actualDatasetId, itemId, dataSetType), IUMSMediaPlayStatus {
    val mediaPlayer = UMSMediaPlayer()
    /**
     * Row index passed with each progress percentage to notifyItemChanged; starts at -1.
     */
    var currentPosition = -1

    override fun onVTGetActualDatasetMediasResponse(
        patientId: String?,
        actualDatasetID: String,
        itemID: String,
        itemType: Array<RemoteInfo>?,
        err: ValidationResult?,
    ) {
        super.onVTGetActualDatasetMediasResponse(patientId, actualDatasetID, itemID, itemType, err)

        // The empty view shown while the request was pending is hidden before the error check, so
        // the list is revealed on success and on failure alike.
        emptyView?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE

        if (err == null) {
            SavedStateHelpers.logInfo(
                "onVTGetActualDatasetMediasResponse: {%s} %s", 2, "b",
                arrayOf<Any?>(VTAudioFragment::class.java.simpleName, itemType)
            )
        } else {
            SavedStateHelpers.logWarn(
                "onVTGetActualDatasetMediasResponse: {%s} %s", 2, "b",
                arrayOf<Any?>(VTAudioFragment::class.java.simpleName, err)
            )
        }

        // On error, with an activity present, the message is toasted and the method returns,
        // leaving the items, adapter and title as they were. With no activity, the error falls
        // through and itemType is still processed.
        err?.let { err2 ->
            vtActivity?.let { act ->
                ToastUtils.showToast(act, err2.formatMessage())
                return
            }
        }

        val items = actualDatasetItems

        itemType?.let {
            // The list is cleared only when a non-null array arrives; a null array keeps the
            // previous entries. For example, with three RemoteInfo of which two have itemId equal
            // to category, the list ends with two audio sessions.
            items.clear()

            // Keep only the medias belonging to the displayed item
            itemType.filter { it.itemId == category }
                .mapTo(items) { info ->
                    PlaybackSession().apply {
                        name = info.fileName
                        displayType = MediaType.AUDIO
                        lastItemId = info.itemId
                        updateRemoteInfo(info)
                    }
                }
        }

        listAdapter?.notifyDataSetChanged()

        titleView?.let {
            // The format receives category and the entry count, e.g. (category, 2) after the
            // example above. context!! throws if the fragment is detached.
            val subtitle = context!!.getString(R.string.vt_audios_title)
            val args = arrayOf(category, items.size)
            val formattedSubtitle = String.format(subtitle, *args)
            it.text = formattedSubtitle
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger2.debug("b", "onCreateView")
        val rootView = inflater.inflate(R.layout.vt_audio_list, container, false)

        currentPatient?.let { patient ->
            val header = PatientHeader(rootView)
            notifier = header
            // An anonymized activity gets only the item in the header; otherwise the patient is
            // shown using the activity's patientFormat.
            if (vtActivity?.anonymized == true) {
                header.showItem(patient.item, vtActivity?.anonymized == true)
            } else {
                header.showPatient(context, vtActivity?.patientFormat, DomainItemContainer(patient.item))
            }
        }

        recyclerView = rootView.findViewById<View>(R.id.listView) as RecyclerView
        val items = actualDatasetItems
        // The adapter holds the same list object that the response callback clears and refills, so
        // notifyDataSetChanged there is enough to refresh it.
        listAdapter = MediaAdapter(items, true).apply {
            listener = CallbackDispatcher(1, this@VTAudioFragment)
            callbacks = this@VTAudioFragment
        }

        layoutManager = LinearLayoutManager(context).apply {
            isAutoMeasureEnabled = true
        }
        recyclerView?.run {
            layoutManager = this@VTAudioFragment.layoutManager
            ViewUtils.setupRecyclerView(this)
            setHasFixedSize(false)
            adapter = listAdapter
        }

        emptyView = rootView.findViewById(R.id.empty_view)

        // Medias are requested only when the list is empty, an activity exists and actualDatasetId
        // is non-empty. Existing entries are shown without a new request. A null category is sent
        // as an empty string, and currentPatient!! throws if no patient is set.
        vtActivity.takeIf { items.isEmpty() }?.let {
            if (!actualDatasetId.isNullOrEmpty()) {
                emptyView?.visibility = View.VISIBLE
                recyclerView?.visibility = View.GONE

                vtActivity?.requestActualDatasetMedias(currentPatient!!.patientId, actualDatasetId, category ?: "")
            }
        }

        // The fragment must be the status listener before onMediaReady can start playback.
        mediaPlayer.statusListener = this
        titleView = rootView.findViewById(R.id.title)

        vtActivity?.apply {
            var message = getString(R.string.vt_audio)
            message = String.format(message, datasetTitle)
            setTitle(message)
        }

        return rootView
    }

    // IUMSMediaPlayStatus

    override fun onMediaReady(player: UMSMediaPlayer?, err: UMSError?) {
        // The tag carries the remote id. After a readiness error, the method logs and returns
        // without playing.
        val rid = player!!.tag
        err?.let { err2 ->
            SavedStateHelpers.logWarn("onMediaReady: %s, err=%s", 2, "b", arrayOf<Any?>(rid, err2))
            return
        } ?: run {
            Logger2.info("b", String.format("onMediaReady: %s", rid))
        }

        mediaPlayer.play(rid)
    }

    override fun onPause() {
        // The player is stopped before the base pause runs, so audio does not continue once the
        // fragment leaves the foreground.
        mediaPlayer.stop()
        super.onPause()
    }

    override fun onPlaybackError(player: UMSMediaPlayer?, err: UMSError?) {
        val rid = player!!.tag
        SavedStateHelpers.logWarn("onPlaybackError: %s", 1, "b", arrayOf<Any?>(rid))
        mediaPlayer.stop()
        // Only the first item with this remoteId is flagged. With no match, nothing is flagged.
        actualDatasetItems.filter { (it as PlaybackSession).getRemoteId() == rid }.also { items ->
            (items.firstOrNull() as PlaybackSession?)?.inError = true
        }

        vtActivity?.apply {
            // The refresh is posted with runOnUiThread, so the adapter is touched on the main
            // thread whichever thread delivers the callback.
            runOnUiThread(Runnable { listAdapter?.notifyDataSetChanged() })
        }
    }

    override fun onPlaybackFinished(player: UMSMediaPlayer?, err: UMSError?) {
        val rid = player!!.tag
        SavedStateHelpers.logDebug("onPlaybackFinished: %s", 1, "b", arrayOf<Any?>(rid))

        // The remote id is compared ignoring case. The return inside forEach leaves the whole
        // method, so only the first matching entry is cleared.
        actualDatasetItems.forEach {
            (it as PlaybackSession).apply {
                if (getRemoteId().equals(rid, true)) {
                    isPlaying = false
                    // The fragment's activity is read once into a local. If it is null, no refresh
                    // happens.
                    var activity = activity

                    activity?.let {
                        activity.runOnUiThread(Runnable { listAdapter?.notifyDataSetChanged() })
                    }

                    return
                }
            }
        }

    }

    override fun onPlaybackProgress(player: UMSMediaPlayer?, pc: Int) {
        // The percentage goes to the adapter as a change payload for that row.
        listAdapter?.notifyItemChanged(currentPosition, pc)
    }

    override fun onPlaybackStarted(player: UMSMediaPlayer?, err: UMSError?) {
        val rid = player!!.tag
        SavedStateHelpers.logDebug("onPlaybackStarted: %s", 1, "b", arrayOf<Any?>(rid))
        // The match here uses exact equality, unlike the stop and finish callbacks. Ids "ABC" and
        // "abc" would not match here, yet would match there.
        actualDatasetItems.filter { (it as PlaybackSession).getRemoteId() == rid }.also { items ->
            (items.firstOrNull() as PlaybackSession?)?.isPlaying = true
        }

        vtActivity?.apply {
            runOnUiThread(Runnable { listAdapter?.notifyDataSetChanged() })

        }
    }

    override fun onPlaybackStopped(player: UMSMediaPlayer?, err: UMSError?) {
        val rid = player!!.tag
        SavedStateHelpers.logDebug("onPlaybackStopped: %s", 1, "b", arrayOf<Any?>(rid))
        actualDatasetItems.forEach {
            (it as PlaybackSession).apply {
                if (getRemoteId().equals(rid, true)) {
                    isPlaying = false
                    activity.run {

                        // activity!! throws if the fragment is detached when the stop arrives.
                        activity!!.runOnUiThread(Runnable { listAdapter?.notifyDataSetChanged() })
                    }
                    return
                }
            }
        }
    }

    companion object {
        const val NO_POSITION = 0
    }
}
