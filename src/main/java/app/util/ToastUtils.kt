package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.graphics.Color
import android.telephony.TelephonyManager
import android.text.Html
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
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
    /** The SIM's line number, or null when it is unknown or not permitted. */
    @JvmStatic fun getDevicePhoneNumber(context: Context): String? = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
    } catch (e: SecurityException) {
        null
    }
    /** A parameter's range text as it goes into a key: without surrounding blanks. */
    @JvmStatic fun normalizeRange(range: String): String = range.trim()

    @JvmStatic fun showMessage(context: Context, text: CharSequence?) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    /** Reads a server flag: "true" (any case) or "1" is set; anything else, null included, is not. */
    @JvmStatic fun parseBool(value: String?): Boolean {
        val trimmed = value?.trim() ?: return false
        return trimmed.equals("true", ignoreCase = true) || trimmed == "1"
    }

    @JvmStatic fun formatDate(date: Date, format: SimpleDateFormat): String = synchronized(format) { format.format(date) }

    /** Parses a date in this form; an empty value (a date row not set yet) is now. */
    @JvmStatic fun parseDate(value: String, format: SimpleDateFormat): Date =
        if (value.isEmpty()) Date()
        else synchronized(format) { format.parse(value) } ?: throw IllegalArgumentException("Unparseable date: $value")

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

    @JvmStatic fun setHtml(view: TextView, html: String?) {
        view.text = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY)
    }
    @JvmStatic fun applyText(view: TextView?, text: CharSequence?) {
        view?.text = text
    }

    /** Black or white, whichever reads better on the given background colour. */
    @JvmStatic fun relativeColor(background: String): String {
        val color = Color.parseColor(background)
        val luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return if (luminance > 150) "#000000" else "#FFFFFF"
    }

    /** Sets the click listener, and the tag when given, of a view that may be missing. */
    @JvmStatic fun attach(tag: Any?, listener: View.OnClickListener?, view: View?) {
        if (view == null) return
        if (tag != null) view.tag = tag
        view.setOnClickListener(listener)
    }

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

    @JvmStatic fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    /** The text of a payload that a tag, a QR code or a server option carries as Base64 of UTF-8. */
    @JvmStatic fun decode(value: String?): String =
        String(android.util.Base64.decode(value.orEmpty(), android.util.Base64.NO_WRAP), Charsets.UTF_8)

    /** The payload form of the text, as [decode] reads it. */
    @JvmStatic fun encode(value: String): String =
        android.util.Base64.encodeToString(value.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)

    /** Hides the navigation bars of the activity; a swipe shows them for a while. */
    @JvmStatic fun hideSystemUi(activity: Activity) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }

    /** Screens with a bar of their own show no title bar; called before the layout is set. */
    @JvmStatic fun applyWindowStyle(activity: Activity) {
        if (activity is AppCompatActivity) activity.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        else activity.requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /** The view whose id has the given entry name (a leading dot is dropped), or null. */
    @JvmStatic fun findViewByName(activity: Activity, name: String): View? {
        val id = activity.resources.getIdentifier(name.removePrefix("."), "id", activity.packageName)
        return if (id == 0) null else activity.findViewById(id)
    }

    /** The device's model name. */
    @JvmStatic fun getDeviceName(context: Context): String = Build.MODEL

    /** Opens the system page of this app, where its permissions are granted. */
    @JvmStatic fun openSystemSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }

    /** Logs at FINE level what [task] of [queue] is doing, for example "starting". */
    @JvmStatic fun log(logger: java.util.logging.Logger, task: Any, queue: Any, message: String) {
        logger.fine(String.format("%s %-22s: %s", queue, message, task))
    }

    /** [nanos] as a short duration in the largest fitting unit, for example "12 ms". */
    @JvmStatic fun formatDuration(nanos: Long): String = when {
        Math.abs(nanos) >= 1_000_000_000L -> "${nanos / 1_000_000_000L} s"
        Math.abs(nanos) >= 1_000_000L -> "${nanos / 1_000_000L} ms"
        else -> "${nanos / 1000L} \u00b5s"
    }

    private val HEX_DIGITS = "0123456789abcdef".toByteArray()

    /**
     * Writes bytes startIndex until endIndex of value, counted from its high byte, into dst as
     * two lowercase hex digits each, from dstOffset on.
     */
    @JvmStatic fun writeHex(value: Long, dst: ByteArray, dstOffset: Int, startIndex: Int, endIndex: Int) {
        var pos = dstOffset
        for (i in startIndex until endIndex) {
            val byteValue = ((value shr ((7 - i) * 8)) and 0xFF).toInt()
            dst[pos++] = HEX_DIGITS[byteValue shr 4]
            dst[pos++] = HEX_DIGITS[byteValue and 0xF]
        }
    }
}
