package app.reflect.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Shows stored numbers in the user's locale: values come with a dot as the decimal separator and
 * are shown with the locale's own separator, without grouping.
 */
object BitmapSaver {

    /** A text that is no number is returned as it is; null gives "". */
    @JvmStatic
    fun formatValue(context: Context?, value: String?): String {
        val text = value ?: return ""
        val number = text.trim().replace(',', '.').toDoubleOrNull() ?: return text
        return formatNumber(number, context)
    }

    /** Decodes the image file at [path]; null when it is missing or cannot be decoded. */
    @JvmStatic
    fun loadBitmap(path: String): Bitmap? = BitmapFactory.decodeFile(path)

    @JvmStatic
    fun formatNumber(value: Double, context: Context?): String {
        val locale = context?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()
        return DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(locale)).format(value)
    }

    /** Writes [bitmap] to [path] in [format] at [quality]; false when it can't be written. */
    @JvmStatic
    fun save(bitmap: Bitmap, path: String?, format: Bitmap.CompressFormat, quality: Int): Boolean {
        if (path.isNullOrEmpty()) return false
        return try {
            FileOutputStream(path).use { bitmap.compress(format, quality, it) }
        } catch (e: IOException) {
            false
        }
    }
}
