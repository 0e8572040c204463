package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Short messages for the user, and the flag, date, colour and markup conversions of the screens.
 */
object ToastUtils {

    private val ISO_DATE_TIME = arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")

    @JvmStatic fun showToast(context: Context, text: CharSequence?) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
    @JvmStatic fun show(context: Context, text: CharSequence?) = showToast(context, text)
    @JvmStatic fun showMessage(context: Context, text: CharSequence?) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
    @JvmStatic fun notifyUser(context: Context, text: CharSequence?) = showMessage(context, text)

    /** Reads a server flag: "true" (any case) or "1" is set; anything else, null included, is not. */
    @JvmStatic fun parseBool(value: String?): Boolean {
        val v = value?.trim() ?: return false
        return v.equals("true", ignoreCase = true) || v == "1"
    }
    @JvmStatic fun parseFlag(value: String?): Boolean = parseBool(value)
    @JvmStatic fun isEnabled(value: String?): Boolean = parseBool(value)
    @JvmStatic fun isFlagSet(value: String?): Boolean = parseBool(value)

    @JvmStatic fun formatDate(date: Date, format: SimpleDateFormat): String = synchronized(format) { format.format(date) }
    @JvmStatic fun formatTime(date: Date, format: SimpleDateFormat): String = formatDate(date, format)

    @JvmStatic fun parseDate(value: String, format: SimpleDateFormat): Date =
        synchronized(format) { format.parse(value) } ?: throw IllegalArgumentException("Unparseable date: $value")

    /** Parses a server timestamp in the ISO forms it sends, with or without time and milliseconds. */
    @JvmStatic fun parseDate(value: String): Date {
        for (pattern in ISO_DATE_TIME) {
            try {
                val format = SimpleDateFormat(pattern, Locale.US)
                format.isLenient = false
                return format.parse(value.trim())!!
            } catch (e: Exception) {
            }
        }
        throw IllegalArgumentException("Unparseable date: $value")
    }
    @JvmStatic fun parseDateTime(value: String): Date = parseDate(value)
    @JvmStatic fun parseIsoDate(value: String): Date = parseDate(value)
    @JvmStatic fun parseDateValue(value: String): Date = parseDate(value)
    @JvmStatic fun parseTimeValue(value: String): Date = parseDate(value)

    @JvmStatic fun setHtml(view: TextView, html: String?) {
        view.text = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY)
    }
    @JvmStatic fun setHtmlText(view: TextView, html: String?) = setHtml(view, html)

    /** Black or white, whichever reads better on the given background colour. */
    @JvmStatic fun relativeColor(background: String): String {
        val c = Color.parseColor(background)
        val luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
        return if (luminance > 150) "#000000" else "#FFFFFF"
    }

    /** Sets the click listener, and the tag when given, of a view that may be missing. */
    @JvmStatic fun attach(tag: Any?, listener: View.OnClickListener?, view: View?) {
        if (view == null) return
        if (tag != null) view.tag = tag
        view.setOnClickListener(listener)
    }
    @JvmStatic fun attachHandler(tag: Any?, listener: View.OnClickListener?, view: View?) = attach(tag, listener, view)

    /** Runs the task once the view is attached and laid out. */
    @JvmStatic fun runWhenReady(tag: Any?, task: Runnable, view: View) {
        if (tag != null) view.tag = tag
        view.post(task)
    }

    /** Shrinks the view to nothing over the given time and then hides it. */
    @JvmStatic fun collapse(view: View, duration: Long) {
        view.animate().scaleY(0f).setDuration(duration).withEndAction {
            view.visibility = View.GONE
            view.scaleY = 1f
        }.start()
    }

    /** Escapes text for an XML element body. */
    @JvmStatic fun toXmlValue(value: String?): String =
        (value ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
    @JvmStatic fun formatValue(value: String?): String = toXmlValue(value)

    @JvmStatic fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    /** Hides the navigation bars of the activity; a swipe shows them for a while. */
    @JvmStatic fun hideSystemUi(activity: Activity) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
    @JvmStatic fun hideSystemBars(activity: Activity) = hideSystemUi(activity)
    @JvmStatic fun enableImmersive(activity: Activity) = hideSystemUi(activity)

    private val HEX_DIGITS = "0123456789abcdef".toByteArray()

    /**
     * Writes bytes startIndex until endIndex of value, counted from its high byte, into dst as
     * two lowercase hex digits each, from dstOffset on.
     */
    @JvmStatic fun writeHex(value: Long, dst: ByteArray, dstOffset: Int, startIndex: Int, endIndex: Int) {
        var pos = dstOffset
        for (i in startIndex until endIndex) {
            val b = ((value shr ((7 - i) * 8)) and 0xFF).toInt()
            dst[pos++] = HEX_DIGITS[b shr 4]
            dst[pos++] = HEX_DIGITS[b and 0xF]
        }
    }
}
