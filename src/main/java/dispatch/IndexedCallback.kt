package dispatch

import app.dataset.details.CallbackHolder
import types.MediaType

/**
 * Opens the media of a history value in the gallery of [target] (kind 29: a VitalsHistoryFragment);
 * audio opens the audio gallery, any other type the photo gallery.
 */
class IndexedCallback(val kind: Int, val target: Any?) {
    fun openMediaGallery(url: String?, name: String?, type: MediaType, mimeType: String?) {
        CallbackHolder(kind, target).openGallery(url, name, if (type == MediaType.AUDIO) 8 else 7, mimeType, 0)
    }
}
