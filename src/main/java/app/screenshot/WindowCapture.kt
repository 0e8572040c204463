package app.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Draws the whole window of [activity] into a new bitmap; null when there is no activity or its
 * window has not been laid out yet.
 */
fun captureWindowBitmap(activity: Activity?): Bitmap? {
    val view = activity?.window?.decorView?.rootView ?: return null
    if (view.width <= 0 || view.height <= 0) {
        return null
    }
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}
