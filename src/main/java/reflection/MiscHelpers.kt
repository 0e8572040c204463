package reflection

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.dialog.ResultCallback
import com.dorsaza.commonlib.exception.UMSError

/**
 * Small helpers for waits and bitmaps.
 */
object MiscHelpers {
    /** Wakes every thread that waits on [lock]. */
    @JvmStatic
    fun release(lock: Any?) {
        if (lock == null) return
        synchronized(lock) {
            (lock as Object).notifyAll()
        }
    }

    /** Waits on [lock] until it is released or [timeoutMs] milliseconds pass. */
    @JvmStatic
    fun waitOn(lock: Any, timeoutMs: Long) {
        synchronized(lock) {
            try {
                (lock as Object).wait(timeoutMs)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /** Decodes the file at [path], or gives null when it is missing or not an image. */
    @JvmStatic
    fun decodeBitmap(path: String?): Bitmap? {
        if (path.isNullOrEmpty()) return null
        return BitmapFactory.decodeFile(path)
    }

    /**
     * Decodes the file at [path] on a worker thread, scaled down to about [width] x [height], and
     * hands the bitmap (or an error) to [callback] on the main thread when [onMain] is set.
     */
    @JvmStatic
    fun loadImage(path: String, width: Int, height: Int, onMain: Boolean, callback: ResultCallback) {
        Thread {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                sample *= 2
            }
            val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            val deliver = Runnable {
                if (bitmap != null) callback.onSuccess(bitmap) else callback.onError(UMSError("Cannot decode $path"))
            }
            if (onMain) Handler(Looper.getMainLooper()).post(deliver) else deliver.run()
        }.start()
    }
}
