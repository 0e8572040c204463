package app.style

import android.graphics.Bitmap
import app.archive.Logger2
import app.diary.ui.DiaryNoteFragment2
import com.dorsaza.app.digistatmobile.modules.diary.utils.attachment.AttachmentActivity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Takes a photo for a note: holds where the camera writes it and hands the stored picture, or the
 * reason it failed, to [listener] when [activity] gets the camera's result.
 */
class BitmapCallback(
    val listener: DiaryNoteFragment2,
    val activity: AttachmentActivity,
    val title: String?,
) {
    val logTag: String = BitmapCallback::class.java.simpleName

    var photoName: String? = null
    var photoFileName: String? = null
    var photoPath: String? = null

    // Size the stored picture is made for; null keeps the camera's size
    var size: SizeLevel? = null

    init {
        val callbacks = activity.bitmapCallbacks
        if (!callbacks.contains(this)) {
            callbacks.add(this)
        }
    }

    /**
     * The camera wrote the photo to [photoPath]; [bitmap] is its preview, written there instead
     * when the camera left the file empty.
     */
    fun onBitmapReady(bitmap: Bitmap?) {
        val path = photoPath
        if (path == null) {
            listener.onPictureError(ImageError.PICTURE_ERROR)
            return
        }
        val file = File(path)
        try {
            if (file.length() == 0L) {
                if (bitmap == null) {
                    listener.onPictureError(ImageError.CAN_NOT_MAKE_THUMBNAIL)
                    return
                }
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
        } catch (e: Exception) {
            Logger2.error(logTag, "onBitmapReady: ERROR! message: " + e.message)
            listener.onPictureError(ImageError.STORAGE_CREATE_FILE_FAILURE)
            return
        }
        val info = Style(0)
        info.value = UUID.randomUUID().toString()
        info.desc = photoFileName ?: file.name
        info.color = file.absolutePath
        listener.onPictureSuccess(info)
    }
}
