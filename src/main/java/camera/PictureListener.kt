package camera

import app.style.ImageError

/**
 * Hears whether a requested picture was stored.
 */
interface PictureListener {
    fun onPictureReady(result: PictureResult)

    fun onPictureError(error: ImageError)
}
