package app.collections

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import java.util.Locale

/**
 * Shared helpers for the screens: log lines built from a prefix, a value and a tag, formatted text
 * on text views, and the usual set-up of the lists.
 */
object ViewUtils {

    private const val DEBUG = 0
    private const val VERBOSE = 1
    private const val INFO = 2
    private const val WARN = 3
    private const val ERROR = 4

    private fun write(level: Int, tag: String?, message: String) {
        val t = tag ?: ""
        when (level) {
            DEBUG -> Logger2.debug(t, message)
            INFO -> Logger2.info(t, message)
            WARN -> Logger2.warn(t, message)
            ERROR -> Logger2.error(t, message)
            else -> Logger2.verbose(t, message)
        }
    }

    /**
     * Logs a line from three parts: (prefix, value, tag), (prefix, tag, flag) when the last part is
     * a boolean, or (value, prefix, tag) when the first part is not text.
     */
    private fun write3(level: Int, a: Any?, b: Any?, c: Any?) {
        when {
            c is Boolean -> write(level, b?.toString(), a.toString() + c)
            a is String || a is CharSequence -> write(level, c?.toString(), a.toString() + b)
            else -> write(level, c?.toString(), b.toString() + a)
        }
    }

    private fun format(format: String, count: Int, args: Array<out Any?>): String =
        String.format(Locale.getDefault(), format, *args.copyOf(count))

    @JvmStatic fun log(a: Any?, b: Any?, c: Any?) = write3(DEBUG, a, b, c)
    @JvmStatic fun logDebug(a: Any?, b: Any?, c: Any?) = write3(DEBUG, a, b, c)
    @JvmStatic fun trace(a: Any?, b: Any?, c: Any?) = write3(DEBUG, a, b, c)
    @JvmStatic fun traceValue(a: Any?, b: Any?, c: Any?) = write3(DEBUG, a, b, c)
    @JvmStatic fun logInfo(a: Any?, b: Any?, c: Any?) = write3(INFO, a, b, c)
    @JvmStatic fun logBoolean(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logConcat(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logEvent(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logFlag(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logMessage(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logParameter(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logPrefixed(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logStatus(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logUnit(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logValue(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logVerbose(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logVerboseFlag(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun verboseWithFlag(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logWithFlag(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logWithPrefix(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logWithSuffix(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun logWithTag(a: Any?, b: Any?, c: Any?) = write3(VERBOSE, a, b, c)
    @JvmStatic fun warn(a: Any?, b: Any?, c: Any?) = write3(WARN, a, b, c)
    @JvmStatic fun warnWithValue(a: Any?, b: Any?, c: Any?) = write3(WARN, a, b, c)
    @JvmStatic fun logWarn(a: Any?, b: Any?, c: Any?) = write3(WARN, a, b, c)
    @JvmStatic fun logWarning(a: Any?, b: Any?, c: Any?) = write3(WARN, a, b, c)
    @JvmStatic fun error(a: Any?, b: Any?, c: Any?) = write3(ERROR, a, b, c)
    @JvmStatic fun logError(a: Any?, b: Any?, c: Any?) = write3(ERROR, a, b, c)
    @JvmStatic fun logWithError(a: Any?, b: Any?, c: Any?) = write3(ERROR, a, b, c)
    @JvmStatic fun reportInvalid(a: Any?, b: Any?, c: Any?) = write3(ERROR, a, b, c)

    /** Logs the first three parts joined, under the tag given last. */
    @JvmStatic fun logEvent(a: Any?, b: Any?, c: Any?, tag: String?) = write(VERBOSE, tag, "$a$b$c")
    @JvmStatic fun logMessage(a: Any?, b: Any?, c: Any?, tag: String?) = write(VERBOSE, tag, "$a$b$c")
    @JvmStatic fun logParts(a: Any?, b: Any?, c: Any?, tag: String?) = write(VERBOSE, tag, "$a$b$c")
    @JvmStatic fun logLifecycle(a: Any?, b: Any?, c: Any?, tag: String?) = write(DEBUG, tag, "$a$b$c")
    @JvmStatic fun logJoined(a: Any?, b: Any?, c: Any?, tag: String?) = write(VERBOSE, tag, "$a$b$c")
    @JvmStatic fun logWrapped(a: Any?, b: Any?, c: Any?, tag: String?) = write(VERBOSE, tag, "$a$b$c")

    /** Logs a message formatted with the first count arguments. */
    @JvmStatic fun logFormatted(format: String, count: Int, tag: String?, args: Array<out Any?>) =
        write(VERBOSE, tag, format(format, count, args))
    @JvmStatic fun logError(format: String, count: Int, tag: String?, args: Array<out Any?>) =
        write(ERROR, tag, format(format, count, args))
    @JvmStatic fun logFatal(format: String, count: Int, tag: String?, args: Array<out Any?>) =
        write(ERROR, tag, format(format, count, args))

    @JvmStatic fun concatFour(a: Any?, b: Any?, c: Any?, d: Any?): String = "$a$b$c$d"
    /** Maps a stored connection type (0-based) to the 1-based type that ConnectionDesc holds. */
    @JvmStatic fun toConnectionType(value: Int): Int = value + 1
    /** Maps a ConnectionDesc type (1-based) back to its stored 0-based value. */
    @JvmStatic fun fromConnectionType(type: Int): Int = type - 1
    @JvmStatic fun concatToBuilder(a: Any?, b: Any?, c: Any?): StringBuilder = StringBuilder().append(a).append(b).append(c)

    /** Shows the text formatted with the first count arguments. */
    @JvmStatic fun setFormattedText(args: Array<out Any?>, count: Int, format: String, view: TextView) {
        view.text = format(format, count, args)
    }

    /** Shows the text, or nothing when it is null. */
    @JvmStatic fun setTextSafe(view: TextView, text: CharSequence?) {
        view.text = text ?: ""
    }

    @JvmStatic fun setTextColor(context: Context, colorRes: Int, view: TextView) {
        view.setTextColor(ContextCompat.getColor(context, colorRes))
    }

    @JvmStatic fun showMessage(context: Context, message: CharSequence?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic fun dpToPx(context: Context, dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)

    @JvmStatic fun fadeIn(view: View, duration: Long) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(duration).start()
    }

    /** Hides the soft keyboard of the view's window; with force, even one the user opened. */
    @JvmStatic fun hideKeyboard(view: View, force: Boolean) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, if (force) 0 else InputMethodManager.HIDE_NOT_ALWAYS)
    }

    @JvmStatic fun getContentView(activity: Activity): View = activity.findViewById(android.R.id.content)

    @JvmStatic fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("value must not be null")

    /** Lays the list out vertically unless the caller has already given it a layout manager. */
    @JvmStatic fun setupRecyclerView(list: RecyclerView) {
        if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(list.context)
    }

    /** Draws a line between the rows. */
    @JvmStatic fun decorate(list: RecyclerView) {
        list.addItemDecoration(DividerItemDecoration(list.context, DividerItemDecoration.VERTICAL))
    }

    @JvmStatic fun disableItemAnimator(list: RecyclerView) {
        list.itemAnimator = null
    }

    @JvmStatic fun setDefaultItemAnimator(list: RecyclerView) {
        list.itemAnimator = DefaultItemAnimator()
    }

    @JvmStatic fun disableOverScroll(list: RecyclerView) {
        list.overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * The type of a parameter, one above its type code (the code that the history grid and the paged form's
     * details compare: 5 a choice, 6 and 7 media, 14 the score), as its callers compare it (6 a choice, 7 and 8
     * media, 15 the score); 0 when the code is no number.
     */
    @JvmStatic fun typeOf(typeCode: String?): Int = typeCode?.trim()?.toIntOrNull()?.plus(1) ?: 0

    @JvmStatic fun typeName(type: Int): String = "type $type"

    /** The name of a media item's type: 2 picture, 3 audio, any other a file. */
    @JvmStatic fun mediaTypeName(type: Int): String = when (type) {
        2 -> "picture"
        3 -> "audio"
        else -> "file"
    }
}
