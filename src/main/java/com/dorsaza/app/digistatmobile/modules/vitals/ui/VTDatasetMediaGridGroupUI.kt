package com.dorsaza.app.digistatmobile.modules.vitals.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.dataset.details.ImageMediaItemView
import app.dataset.details.MediaGridItemView
import app.dataset.details.MediaItemListener
import app.dataset.details.MediaItemView2
import app.dataset.details.MediaRowListener
import app.model4.PlaybackSession
import app.model4.RemoteInfo
import types.MediaType

/**
 * The media of one dataset row as a line of cells; the row it belongs to opens a tapped media.
 */
class VTDatasetMediaGridGroupUI @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), MediaItemListener {

    @JvmField var mediaHandler: MediaRowListener? = null

    init {
        orientation = HORIZONTAL
    }

    fun setListener(listener: MediaRowListener) {
        mediaHandler = listener
    }

    fun addMedia(media: PlaybackSession) {
        val cell: MediaItemView2 = if (media.displayType == MediaType.AUDIO) {
            MediaGridItemView(this, context)
        } else {
            ImageMediaItemView(this, context)
        }
        cell.setMedia(media)
        cell.onMediaUpdated()
        addView(cell)
    }

    /** The cell of the media whose upload failed stops its loader and offers the upload again. */
    fun clearProgress(mediaGUID: String) {
        findCell(mediaGUID)?.onUploadError()
    }

    /** The cell of the uploaded media takes the server's info about it. */
    fun bindRemoteInfo(mediaGUID: String, remoteInfo: RemoteInfo) {
        findCell(mediaGUID)?.setRemoteMediaInfo(remoteInfo)
    }

    private fun findCell(mediaGUID: String): MediaItemView2? =
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<MediaItemView2>()
            .firstOrNull { it.getMedia()?.sessionId == mediaGUID }

    fun openMedia(media: PlaybackSession) {
        mediaHandler?.openMedia(media)
    }
}
