package app.camera

import android.graphics.Bitmap
import app.archive.Logger2
import app.content.model.MediaItem
import app.form.MediaListPage
import app.listener.ValueListener

/**
 * Told when a photo asked for by target has been taken; kind says what target is.
 */
class PhotoCallback(val kind: Int, val target: Any?) : ValueListener {

    /**
     * The controller has already stored the picture under its photo id; the media page lists it
     * as a newly added item.
     */
    override fun onPictureCaptured(bitmap: Bitmap?) {
        val page = target as MediaListPage
        val photoId = page.getHost().photoId
        Logger2.debug("g", "onPictureCaptured: kind=$kind, photoId=$photoId")
        val item = MediaItem(2)
        item.mediaId = photoId
        item.filename = "$photoId.jpg"
        item.added = true
        page.parameter.addMediaItem(item)
        page.loadItems(page.getHost().getHostContext())
        page.adapter.notifyDataSetChanged()
    }

    override fun onCaptureFailed() {
        Logger2.warn("g", "onPictureCaptured: capture failed, kind=$kind")
    }
}
