/*
 * Runs one audio UI update on a details dialog for a playback session, choosing what to do from an
 * integer action code. Null item and remote ids both become empty strings before use. Action 2
 * finds the item's row, takes its on-screen view holder, and puts matching media children into the
 * stop state. Every other code hands both ids to the dialog's static stopAudioForItem.
 */
package app.dataset.details

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.form.ui.MediaDetailsViewHolder
import app.model4.PlaybackSession

class AudioPlayUpdateRunnable(
    val dialog: DatasetDetailsDialog,
    val media: PlaybackSession,
    val action: Int
) : Runnable {
    override fun run() {
        // A missing lastItemId or remote id becomes an empty string, so the stop call and the row
        // lookup always get non-null strings.
        var itemId = media.lastItemId
        if (itemId == null) {
            itemId = ""
        }
        var mediaId = media.getRemoteId()
        if (mediaId == null) {
            mediaId = ""
        }

        // Only action 2 takes its own path; 0, 1, 3 and any other value all make the same
        // stopAudioForItem call.
        when (action) {
            0 -> DatasetDetailsDialog.stopAudioForItem(dialog, itemId, mediaId)
            1 -> DatasetDetailsDialog.stopAudioForItem(dialog, itemId, mediaId)
            2 -> {
                SavedStateHelpers.logInfo(
                    "updateAudioStartPlay: updateToAudioPlay for itemId: %s, mediaId: %s", 2,
                    "f", arrayOf<Any>(itemId, mediaId)
                )
                // A negative position means the adapter has no row for this item id, and the case
                // is only logged.
                val position = dialog.detailsAdapter.findItemPosition(itemId)
                if (position >= 0) {
                    val recyclerView: RecyclerView = dialog.datasetRecyclerView
                    // This returns null when the row is not laid out, for example when scrolled
                    // off screen, so no view is changed and only a warning is logged.
                    val holder = recyclerView.findViewHolderForAdapterPosition(position)
                    if (holder != null) {
                        if (holder is MediaDetailsViewHolder) {
                            val container: ViewGroup = holder.mediaView
                            val childCount = container.childCount
                            // Upper bound is inclusive; getChildAt returns null past the last child
                            for (i in 0..childCount) {
                                val childAt: View? = container.getChildAt(i)
                                if (childAt is MediaItemView) {
                                    val childMedia = childAt.media
                                    // Children match on remote id alone, so every child whose
                                    // media has the same id gets the stop state. Children with
                                    // null media are skipped.
                                    if (childMedia != null && childMedia.getRemoteId() == mediaId) {
                                        childAt.showStopState()
                                    }
                                }
                            }
                        } else {
                            Logger2.info("f", "updateAudioStartPlay::WARN: holder is not audio view")
                        }
                    } else {
                        Logger2.info("f", "updateAudioStartPlay::WARN: view as been recycled")
                    }
                } else {
                    Logger2.info("f", "updateAudioStartPlay::WARN: adapter position not found")
                }
            }
            3 -> DatasetDetailsDialog.stopAudioForItem(dialog, itemId, mediaId)
            else -> DatasetDetailsDialog.stopAudioForItem(dialog, itemId, mediaId)
        }
    }
}
