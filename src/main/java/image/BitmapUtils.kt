package image

import android.graphics.Bitmap
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes bitmaps to files.
 */
object BitmapUtils {

    /** Compresses [bitmap] into the file at [path], replacing it; false when it cannot be written. */
    @JvmStatic
    fun save(bitmap: Bitmap, path: String, format: Bitmap.CompressFormat, quality: Int): Boolean {
        return try {
            FileOutputStream(path).use { bitmap.compress(format, quality, it) }
        } catch (e: IOException) {
            false
        }
    }
}
