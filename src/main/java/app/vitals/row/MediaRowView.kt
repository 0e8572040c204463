/*
 * Builds a parameter row that shows the media sessions in its item's history as a grid. renderRow
 * inflates the layout, binds and hides views, and attaches the row to a parent LinearLayout. When
 * the history is empty in edit mode it asks the activity to load the dataset's media; otherwise it
 * fills the grid through initMediasView. initMediasView first runs saveSelectedGuids, which stores
 * the remote ids as the row's last value and refreshes the count note. Grid taps come back through
 * openMedia, which sends audio to the player and anything else to the image gallery.
 */
package app.vitals.row

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.chart.DispatchListener
import app.collections.ViewUtils
import app.dataset.details.MediaRowListener
import app.model4.PlaybackSession
import types.MediaType
import app.vitals.datasets.VitalsBaseFragment3
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTDatasetMediaGridGroupUI

abstract class MediaRowView(layoutResId: Int) :
    ParameterRow(layoutResId), MediaRowListener {
    var mediaGridGroup: VTDatasetMediaGridGroupUI? = null
    var placeholderView2: View? = null
    var leftIcon: AppCompatImageView? = null
    var rightIcon: AppCompatImageView? = null

    /**
     * The row counts as read-only as soon as any history entry is paused; item must be set, or the
     * !! throws.
     */
    final override val isReadOnly: Boolean
        get() {
            for (media in item!!.history) {
                if (media.isPaused) return true
            }
            return false
        }

    override fun openMedia(media: PlaybackSession) {
        // With no builder or fragment, the tap is dropped silently.
        val fragment = getBuilder()?.fragment ?: return
        if (media.displayType == MediaType.AUDIO) {
            fragment.showPlayAudio(null, media)
        } else {
            // The gallery gets a new ArrayList built from the history plus the tapped session's
            // id, so it can open at that entry.
            fragment.showImageGallery(item?.id, ArrayList(item!!.history), media.sessionId, rowType)
        }
    }

    override fun renderRow(vtFragment: VitalsBaseFragment3, viewParent: View) {
        SavedStateHelpers.logInfo("renderRow: item=%s", 1, "", arrayOf<Any?>(item))

        val myParentView = viewParent as LinearLayout
        // NONE (0) means no layout was given, so nothing is inflated or added.
        if (this.layoutResId == NONE) {
            Logger2.warn("", "renderRow: WARN: invalid layout resourceId!")
            return
        }

        val layoutInflater = vtFragment.activity!!.layoutInflater
        // The view is not attached to the parent yet; it is added further down, after all child
        // views are bound.
        rowView = layoutInflater.inflate(this.layoutResId, myParentView, false)
        if (rowView == null) {
            Logger2.warn("", "renderRow: WARN: error in layout! must check")
            return
        }
        ToastUtils.runWhenReady(null, Runnable { DispatchListener(8, this).onLayoutReady() }, rowView!!)

        val metadata = rowView!!.findViewById<View?>(R.id.metadata)
        if (metadata != null) {
            // Any missing metadata view is skipped; it is shown only when the item has a quantity.
            if (item?.hasQuantity == true) {
                metadata.visibility = View.VISIBLE
            } else {
                metadata.visibility = View.GONE
            }
        }
        this.helpView = rowView!!.findViewById<View?>(R.id.help)
        noteView = rowView!!.findViewById<TextView?>(R.id.Note)
        drawNote()
        nameView = rowView!!.findViewById<TextView>(R.id.name)
        drawParameterName()
        this.valueView = rowView!!.findViewById<TextView?>(R.id.value)
        if (this.valueView != null) {
            valueView!!.visibility = View.GONE
        }
        this.commentButton = rowView!!.findViewById<View?>(R.id.comment)
        if (this.commentButton != null) {
            commentButton!!.visibility = View.GONE
        }

        this.mediaGridGroup =
            rowView!!.findViewById<VTDatasetMediaGridGroupUI?>(R.id.mediaGridContainer)
        if (mediaGridGroup != null) mediaGridGroup!!.setListener(this)

        placeholderView2 = rowView!!.findViewById<View?>(R.id.placeholderLayout)
        leftIcon = rowView!!.findViewById<AppCompatImageView?>(R.id.leftIcon)
        rightIcon = rowView!!.findViewById<AppCompatImageView?>(R.id.rightIcon)

        myParentView.addView(rowView)

        // A null item value is passed on as an empty string.
        this.setInitialValue(item?.value ?: "")
        val history = item?.history
        // Only a non-null, empty history takes this branch. A request is sent only in edit mode
        // and only when the item id and value are both non-empty.
        if (history != null && history.isEmpty()) {
            // No local medias yet: ask the activity to load the ones of the actual dataset
            if (editMode && (item!!.id != null && item!!.id!!.isNotEmpty()) && (item!!.value != null && item!!.value!!.isNotEmpty())) {
                val itemId = item!!.id ?: ""

                val builder = getBuilder()
                if (builder != null) {
                    val fragment = builder.fragment
                    if (fragment != null) {
                        val actualDataset = fragment.actualDataset
                        val activity: VTActivity? = fragment.vtActivity
                        if (activity != null) {
                            // currentPatient and actualDataset must be set here; a missing
                            // actualId is sent as an empty string.
                            val patientId = fragment.currentPatient!!.patientId
                            activity.requestActualDatasetMedias(
                                patientId,
                                actualDataset!!.actualId ?: "",
                                itemId
                            )
                        }
                    }
                }
            }
            // Returns whether or not a request was sent, so the grid stays empty until the media
            // are loaded.
            return
        }
        initMediasView()
    }

    /**
     * Keeps the part before the first ';' of each '|' entry and drops entries that have no ';'.
     * For example, "a;1|b|c;2;x" becomes "a|c", and null becomes "".
     */
    final override fun setInitialValue(initialValue: String?) {
        if (initialValue != null) {
            // Keeps the first part of every entry, joined with "|"
            val buffer = StringBuilder()
            var started = false
            for (entry in initialValue.split('|')) {
                val tokens = entry.split(';')
                if (tokens.size > 1) {
                    if (started) buffer.append("|")
                    else started = true

                    buffer.append(tokens[0])
                }
            }
            super.setInitialValue(buffer.toString())
        } else {
            super.setInitialValue("")
        }
    }

    final override fun drawNote() {
        val builder = getBuilder()
        if (builder != null) {
            val context = builder.getAppContext()
            if (context != null) {
                // The note shows the history size through the one-argument media_count string.
                val count = item!!.history.size
                if (noteView != null) {
                    val headerLabel = context.getString(R.string.media_count)
                    ViewUtils.setFormattedText(arrayOf<Any?>(count.toString()), 1, headerLabel, noteView!!)
                }
                // Returning here skips the clearing below, even when noteView is null.
                return
            }
        }
        // Without a builder or context, the note is emptied rather than left stale.
        Logger2.verbose("", "drawParameterDescription::WARN: missing Context")
        noteView?.text = ""
    }

    /**
     * Returns the first entry whose sessionId equals guid. If nothing matches, get() throws and
     * the method returns null; a null entry or sessionId also ends in null.
     */
    fun getLocalMediaByGUID(guid: String?): PlaybackSession? {
        var media: PlaybackSession?
        try {
            media = item!!.history.stream().filter { i: PlaybackSession? ->
                i!!.sessionId!! == guid
            }.findFirst().get()
        } catch (e: Exception) {
            media = null
            SavedStateHelpers.logInfo("getLocalMediaByGUID:: media not found GUID: %s", 1, "", arrayOf<Any?>(guid))
        }
        return media
    }

    fun initMediasView() {
        // Runs first so the last value and the note count match the history before the grid is
        // rebuilt.
        this.saveSelectedGuids()

        if (mediaGridGroup != null) {
            val mediaList = item!!.history
            Logger2.verbose(
                "VTDatasetMediaGridGroupUI",
                String.format("initMediasView: found %d media(s)", mediaList.size)
            )
            // The grid is cleared before refilling, so repeated calls do not duplicate tiles.
            mediaGridGroup!!.removeAllViews()
            for (mediaItem in mediaList) mediaGridGroup!!.addMedia(mediaItem)
        }
    }

    fun saveSelectedGuids() {
        val buffer = StringBuilder()
        var next = false
        for (sessionItem in item!!.history) {
            // Only entries with remote info count. For history [r1, local, r3], the value becomes
            // "r1|r3"; with none, it is "".
            if (sessionItem!!.hasRemoteInfo()) {
                if (next) buffer.append("|")
                buffer.append(sessionItem.getRemoteId())
                if (!next) next = true
            }
        }
        this.setLastValue(buffer.toString())
        drawNote()
    }


    companion object {
        const val NONE = 0
    }
}
