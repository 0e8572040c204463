package E6

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import app.dialog.ResultCallback
import java.util.concurrent.Executors

/**
 * Loads pictures from files in the background, scaled down to about the size they are shown at,
 * and hands them to the caller on the main thread.
 */
object BitmapSaver {

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Decodes [path] at a size no smaller than [width] x [height]; with [crop] the picture is also
     * cut to that size from its centre. Nothing is delivered when the file can't be read.
     */
    @JvmStatic
    fun loadScaled(path: String?, width: Int, height: Int, crop: Boolean, callback: (Bitmap) -> Unit) {
        if (path.isNullOrEmpty()) return
        executor.execute {
            val bitmap = decodeScaled(path, width, height, crop)
            if (bitmap != null) mainHandler.post { callback(bitmap) }
        }
    }

    @JvmStatic
    fun decodeScaled(path: String, width: Int, height: Int, crop: Boolean): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxOf(width, 1) && bounds.outHeight / (sample * 2) >= maxOf(height, 1)) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        if (!crop || (bitmap.width <= width && bitmap.height <= height)) return bitmap
        val w = minOf(width, bitmap.width)
        val h = minOf(height, bitmap.height)
        return Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, w, h)
    }

    /**
     * Rounds the corners of [bitmap] with a [radius] in pixels in the background and hands the new
     * picture to [callback] on the main thread.
     */
    @JvmStatic
    fun roundCorners(radius: Int, callback: ResultCallback, bitmap: Bitmap) = roundCorners(radius, { callback.onSuccess(it) }, bitmap)

    @JvmStatic
    fun roundCorners(radius: Int, callback: (Bitmap) -> Unit, bitmap: Bitmap) {
        executor.execute {
            val rounded = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            Canvas(rounded).drawRoundRect(bounds, radius.toFloat(), radius.toFloat(), paint)
            mainHandler.post { callback(rounded) }
        }
    }

    /**
     * Turns [bitmap] by [degrees] in the background and hands the new picture to [callback] on the
     * main thread.
     */
    @JvmStatic
    fun rotate(degrees: Int, callback: ResultCallback, bitmap: Bitmap) {
        executor.execute {
            val matrix = Matrix()
            matrix.postRotate(degrees.toFloat())
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            mainHandler.post { callback.onSuccess(rotated) }
        }
    }
}
