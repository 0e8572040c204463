package app.listener

import android.graphics.Bitmap

/**
 * Told how taking a picture for a media row ended: the picture, or null when it is to be copied
 * from its source file, or the failure.
 */
interface ValueListener {
    fun onPictureCaptured(bitmap: Bitmap?)
    fun onCaptureFailed()
}
